/*
 * Intercepts incoming push intents before they are shown. Each push triggers a Remote Config
 * fetch, and on success the service reads the "messagelanguage" JSON, swaps the notification title
 * and body for the device language's text, then hands the intent to the parent handler. If the
 * fetch fails, the intent goes to the parent unchanged.
 */
package com.pelvozo.game;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelvozo.block.android.R$xml;
import com.sf.sdk.internal.firebase.SFFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends SFFirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        message.getMessageId();
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    /**
     * super.handleIntent runs from handleNewMessage after a successful fetch, or directly, with the
     * texts as sent, when the fetch fails (e.g. offline). Until then the notification is not shown.
     */
    @Override
    public void handleIntent(Intent intent) {
        // 处理远程配置 change language
        initFirebaseRemoteConfig(intent);
    }

    private void initFirebaseRemoteConfig(Intent intent) {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setDefaultsAsync(R$xml.remote_config_defaults);
        // 拉取数据
        Task<Boolean> result = firebaseRemoteConfig.fetchAndActivate();
        // 处理拉取后缓存的数据, off the main thread (on the intent's worker, or the thread that
        // completes the fetch): the SDK waits there for the notification's image.
        result.addOnCompleteListener(Runnable::run, task -> {
            // On success, the activated config value "messagelanguage" holds the translation table
            // that getLocalString searches.
            if (task.isSuccessful()) {
                String messageLanguage = firebaseRemoteConfig.getString("messagelanguage");
                handleNewMessage(intent, messageLanguage);
            } else {
                // On failure, the notification is shown with the text as sent.
                super.handleIntent(intent);
            }
        });
    }

    /**
     * The payload's "local_title" and "local_body" extras are lookup keys into the translation
     * table, and a match overwrites the standard notification title and body extras before
     * display.
     */
    private void handleNewMessage(Intent intent, String messageLanguage) {
        // change language body
        Bundle bundle = intent.getExtras();
        String localBody = intent.getStringExtra("local_body");
        String localTitle = intent.getStringExtra("local_title");
        // 修改提示信息
        if (bundle != null && localTitle != null && localBody != null) {
            String msgTitleLang = getLocalString(messageLanguage, localTitle);
            // A null result means no translation was found or the JSON could not be read, so the
            // sent text stays.
            if (msgTitleLang != null) {
                intent.putExtra("gcm.notification.title", msgTitleLang);
            }

            String msgBodyLang = getLocalString(messageLanguage, localBody);
            if (msgBodyLang != null) {
                intent.putExtra("gcm.notification.body", msgBodyLang);
            }
        }
        // -- change language body
        super.handleIntent(intent);
    }

    /**
     * Expects a JSON array of objects, each with "langkey" and one field per language code. For
     * [{"langkey":"t1","en":"Hi","fr":"Salut"}] with key "t1" and current code "fr", it returns
     * "Salut". Only the first match counts.
     */
    public static String getLocalString(String messageLanguage, String key) {
        try {
            JSONArray entries = new JSONArray(messageLanguage);

            for (int i = 0; i < entries.length(); ++i) {
                JSONObject object = entries.getJSONObject(i);
                // An entry without "langkey" throws here, ending the search with null, even if a
                // later entry would match.
                if (object.getString("langkey").equals(key)) {
                    // If the matching entry lacks the current language code, getString throws and
                    // the method returns null.
                    return object.getString(GameLanguageHelper.getCurrentLanguageCode());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
