/*
 * Two unsigned GETs through SimpleApiRequest. fetchRouteMap parses the domain table into
 * ServerUrls and records the game server IPs on SdkManager; probe checks that one apiUrl answers.
 * Both report through a DataCallback, which receives the value the lambda builds.
 */
package com.sf.sdk.net;

import com.sf.sdk.api.Callback;
import com.sf.sdk.api.DataCallback;
import com.sf.sdk.api.SimpleApiRequest;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.ServerUrls;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Unsigned requests for the SDK's domains: the route map and the reachability probe.
 */
public class ConfigApi {

    /**
     * BaseRequest sends URLs containing this path once, without switching routes afterwards.
     */
    public static final String PATH_PROBE = "/test/uid";

    /**
     * GET url; "data" holds {domainId: {apiUrl, imgUrl, fileUrl, customerUrl, ...}} in order of
     * preference, plus "gameServerIp" (comma-separated), which is stored as SdkHelper does for the
     * packaged config.
     */
    public static void fetchRouteMap(String url, Callback<Map<String, ServerUrls>> callback) {
        new SimpleApiRequest.Builder(url).build().getWithoutLog(new DataCallback<>(callback, response -> {
            JSONObject data = response.getJSONObject("data");
            // LinkedHashMap keeps the keys in the order the server sent them, which is the order
            // of preference.
            Map<String, ServerUrls> domains = new LinkedHashMap<>();
            Iterator<String> ids = data.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject urls = data.optJSONObject(id);
                // Non-object entries are skipped; "gameServerIp" is a string, so optJSONObject
                // returns null and it never lands in the map.
                if (urls != null) {
                    domains.put(id, new ServerUrls(urls));
                }
            }
            // optString gives "" when the key is absent; the IP is stored before the callback
            // receives the map.
            SdkManager.getInstance().setGameServerIp(data.optString("gameServerIp"));
            return domains;
        }));
    }

    /**
     * GET apiUrl + "/test/uid"; succeeds with the whole response when it answers with code 0.
     */
    public static void probe(String apiUrl, Callback<JSONObject> callback) {
        new SimpleApiRequest.Builder(apiUrl + PATH_PROBE).build().get(new DataCallback<>(callback, response -> response));
    }
}
