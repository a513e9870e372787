/*
 * Receives analytics commands broadcast within the app and forwards them to the AnalyticsInstance
 * for the broadcast's app_id. register listens on an action made of the package name plus
 * .com.sf.sdk.analytics.receiver. Each intent carries an integer analytics_action that selects
 * login, logout, event logging or account deletion, with extras for the account id, event name and
 * JSON properties.
 */
package com.sf.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.sf.sdk.analytics.AnalyticsInstance;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsReceiver extends BroadcastReceiver {


    public static void register(final Context context) {
        final String receiverName = "com.sf.sdk.analytics.receiver";
        // For a package com.example.game the action is
        // com.example.game.com.sf.sdk.analytics.receiver.
        String filterName = context.getPackageName() + "." + receiverName;
        // Each call creates a new receiver, so calling register twice delivers every broadcast to
        // two receivers and runs its action twice.
        AnalyticsReceiver receiver = new AnalyticsReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(filterName);
        // From API 33 the not-exported flag is passed, so only this app's own broadcasts are
        // delivered. Older versions get the same through ContextCompat, which registers with the
        // app's signature permission <package>.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION (declared
        // in the manifest).
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            context.registerReceiver(receiver, intentFilter,Context.RECEIVER_NOT_EXPORTED);
        }else {
            ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int action = intent.getIntExtra("analytics_action", 0);
        String appId = intent.getStringExtra("app_id");
        // A missing analytics_action reads as 0, so an intent without a positive action or without
        // an app_id is ignored.
        if(action<=0||TextUtils.isEmpty(appId)){
            return;
        }
        AnalyticsInstance instance = AnalyticsInstance.getInstance(context,appId);
        // If there is no instance for that app id, the broadcast is dropped.
        if(instance==null)return;
        // An action value that matches no case has no effect.
        switch (action){
            // login
            case 1048577:{
                String aid = intent.getStringExtra("account_id");
                instance.login(aid);
                break;
            }
            // logout
            case 1048578:
                instance.logout();
                break;
            // event
            case 1048579:{
                String eventName = intent.getStringExtra("event_name");
                String props = intent.getStringExtra("properties");
                JSONObject jsonObject =null;
                // Missing or unparsable properties become null, and the event is still logged with
                // that null object. The event name is passed on even if the extra is absent.
                if(!TextUtils.isEmpty(props)){
                    try {
                        jsonObject=new JSONObject(props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                instance.logEvent(eventName,jsonObject);
                break;
            }
            // account deleted
            case 1048580:
                instance.onAccountDeleted();
                break;
        }
    }

}
