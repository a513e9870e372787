// Stand-in for the ThinkingData SDK 3.x (cn.thinkingdata.analytics): not served by the registry.
package cn.thinkingdata.analytics;

import android.content.Context;

/**
 * The project (app id) an instance tracks for, and the server it would report to.
 */
public class TDConfig {

    final Context context;
    final String appId;
    final String serverUrl;

    private TDConfig(Context context, String appId, String serverUrl) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(context, appId, serverUrl);
    }
}
