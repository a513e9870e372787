// Stand-in for the Facebook SDK (com.facebook): its login and Graph API need the Facebook app and servers, which can't be had here.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Graph API request. The "me" request answers from the token's user: its id, and the name of the
 * profile its login gave.
 */
public class GraphRequest {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();
    private HttpMethod httpMethod = HttpMethod.GET;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Answers on the main looper with the fields asked in "fields" (all when none is asked) that are
     * known: id and name. A request without a token answers null.
     */
    public void executeAsync() {
        MAIN.post(() -> {
            JSONObject me = null;
            // The fields come from the token and the current Profile, not from the Graph API, so
            // any field but id and name is left out.
            if (accessToken != null && httpMethod == HttpMethod.GET) {
                String fields = "," + parameters.getString("fields", "id,name") + ",";
                me = new JSONObject();
                try {
                    if (fields.contains(",id,")) {
                        me.put("id", accessToken.getUserId());
                    }
                    if (fields.contains(",name,")) {
                        me.put("name", Profile.getCurrentProfile() == null ? null : Profile.getCurrentProfile().getName());
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (callback != null) {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
