/*
 * Holds server address pools keyed by ID, plus the selected pool ID, and round-trips them through
 * JSON. The JSON constructor builds a ServerUrls for each entry under "domains". setDomains then
 * derives deduplicated game static and game server URL lists, and may take game server IPs from
 * SdkManager. A stored "gameServerIps" array is applied last and overrides those IPs.
 * getCurrentDomain resolves the active pool and writes its ID back to currentId, so a later toJson
 * persists that choice.
 */
package com.sf.sdk.session2;

import android.text.TextUtils;

import com.sf.sdk.session.SdkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 域名地址配置 Bean 类对象
 */
public class DomainConfig {

    /**
     * 域名内容 ID
     */
    private String id;
    /**
     * 域名内容 url，远程域名内容配置跟地址
     */
    private String url;
    /**
     * 域名内容当前选中 ID
     */
    private String currentId;
    /**
     * 服务端地址池 MAP 对象
     */
    private Map domains;
    /**
     * 服务端地址池游戏静态资源域名列表
     */
    private List gameStaticUrls;
    /**
     * 服务端地址池游戏服务器域名列表
     */
    private List gameServerUrls;
    /**
     * 服务端地址池游戏服务器 IP 列表
     */
    private List gameServerIps;

    public DomainConfig(String id, String url) {
        this.id = id;
        this.url = url;
    }

    /**
     * 是否有效的域名配置
     */
    public boolean hasDomains() {
        // Both null and an empty map give false; getCurrentDomain needs at least one entry to be
        // present.
        return this.domains != null && !this.domains.isEmpty();
    }

    /**
     * 将域名实体 Bean 对象转 JSON 输出
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();//{id, url, currentId, domains{id: {apiUrl, imgUrl, fileUrl, customerUrl, gameStaticUrl, gameServerUrl}}, gameServerIps}
            json.put("id", id);
            json.put("url", url);
            json.put("currentId", currentId);
            // domains and gameServerIps are written only when non-empty, and the JSON constructor
            // reads both with opt getters, so an absent key parses back as no data.
            if (domains != null && !domains.isEmpty()) {
                JSONObject jsonDomains = new JSONObject();
                Iterator iterator = domains.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String id = (String) entry.getKey();
                    // Each map value must be a ServerUrls; any other type throws
                    // ClassCastException, which is rethrown unchanged below.
                    ServerUrls serverUrls = (ServerUrls) entry.getValue();
                    jsonDomains.put(id, serverUrls.toJson());
                }
                json.put("domains", jsonDomains);
            }
            if (gameServerIps != null && !gameServerIps.isEmpty()) {
                json.put("gameServerIps", new JSONArray(gameServerIps));
            }
            return json;
        } catch (Throwable e) {
            // JSONException from put is a checked exception; sneakyThrow rethrows it without this
            // method declaring it.
            throw sneakyThrow(e);
        }
    }

    /**
     * The map reference is stored as given. Both URL lists are rebuilt only when the map is
     * non-empty; with null or an empty map the previous lists remain.
     */
    public void setDomains(Map domains) {
        this.domains = domains;
        if (domains != null && !domains.isEmpty()) {
            gameStaticUrls = new ArrayList<String>();
            gameServerUrls = new ArrayList<String>();
            Iterator iterator = domains.values().iterator();
            while (iterator.hasNext()) {
                ServerUrls serverUrls = (ServerUrls) iterator.next();
                String gameStaticUrl = serverUrls.getGameStaticUrl();
                // Lists follow the map's value order and skip empty or repeated URLs, so pools
                // with static URLs a, a, b give [a, b].
                if (!TextUtils.isEmpty(gameStaticUrl) && !gameStaticUrls.contains(gameStaticUrl))
                    gameStaticUrls.add(gameStaticUrl);
                String gameServerUrl = serverUrls.getGameServerUrl();
                if (!TextUtils.isEmpty(gameServerUrl) && !gameServerUrls.contains(gameServerUrl))
                    gameServerUrls.add(gameServerUrl);
            }
        }
        // Runs even for an empty map. A non-empty comma-separated value from SdkManager's
        // getGameServerIp replaces gameServerIps; an empty one leaves the list unchanged.
        String serverIps = SdkManager.getInstance().getGameServerIp();
        if (!TextUtils.isEmpty(serverIps)) {
            gameServerIps = new ArrayList<String>(Arrays.asList(serverIps.split(",")));
        }
    }

    public DomainConfig(JSONObject json) {
        try {
            // id and url are required, and a missing key throws. currentId becomes an empty string
            // when absent, which getCurrentDomain treats as unset.
            id = json.getString("id");
            url = json.getString("url");
            currentId = json.optString("currentId");
            JSONObject jsonDomains = json.optJSONObject("domains");
            if (jsonDomains != null && jsonDomains.length() > 0) {
                // A LinkedHashMap keeps the JSON key order. That order decides the URL list order
                // and which pool getCurrentDomain falls back to.
                Map map = new LinkedHashMap<String, ServerUrls>();
                Iterator iterator = jsonDomains.keys();
                String key;
                JSONObject jsonDomain;
                while (iterator.hasNext()) {
                    key = (String) iterator.next();
                    jsonDomain = jsonDomains.getJSONObject(key);
                    // A pool missing one of its four required keys throws, and that aborts the
                    // whole config.
                    ServerUrls serverUrls = new ServerUrls(jsonDomain);
                    map.put(key, serverUrls);
                }
                setDomains(map);
            }
            // Runs after setDomains, so a non-empty stored IP array replaces the list taken from
            // getGameServerIp. Empty strings are dropped.
            JSONArray gameServerIps = json.optJSONArray("gameServerIps");
            if (gameServerIps != null && gameServerIps.length() > 0) {
                this.gameServerIps = new ArrayList<String>(gameServerIps.length());
                for (int i = 0; i < gameServerIps.length(); i++) {
                    String ip = gameServerIps.optString(i);
                    if (!TextUtils.isEmpty(ip)) {
                        this.gameServerIps.add(ip);
                    }
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 获取当前正在使用的域名对象，当前 ID 无对应域名时改用第一个域名
     */
    public ServerUrls getCurrentDomain() {
        // An empty currentId falls back to this config's id as the pool key. With currentId "" and
        // id "b", pools {a, b} select b. Pools {a, c} have no match, so the first key, a, is
        // chosen.
        String id = TextUtils.isEmpty(currentId) ? this.id : currentId;
        ServerUrls result = (ServerUrls) domains.get(id);
        if (result == null) {
            id = new ArrayList<String>(domains.keySet()).get(0);
            result = (ServerUrls) domains.get(id);
        }
        // Storing the resolved ID makes later calls and toJson report the pool actually used.
        currentId = id;
        return result;
    }

    public void setCurrentId(String currentId) {
        this.currentId = currentId;
    }

    public Map getDomains() {
        return domains;
    }

    public List getGameServerIps() {
        return gameServerIps;
    }

    public List getGameServerUrls() {
        return gameServerUrls;
    }

    public List getGameStaticUrls() {
        return gameStaticUrls;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /**
     * 不声明受检异常地重新抛出异常。
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked generic cast lets the original throwable propagate unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
