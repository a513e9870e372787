// Stand-in for the SDK's backend (the game's account/order/config server): that server can't be had here, so this
// plain HTTP server on 127.0.0.1 answers the paths the SDK's API classes use, with state kept in memory.
package com.sf.server;

import android.content.Context;

import com.sf.sdk.core.R;
import com.sf.sdk.util.AesUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The SDK's backend. Its settings (port, app id and key, init config, domains) come from the app's
 * encrypted R.string.sf_sdk_config. Every answer is HTTP 200 with {code, msg, serverTime, data}, except 404
 * for an unknown path and 503 for a path taken down by setDown; signed requests with a wrong sign get code 1.
 * Token lifetime: system property sf.server.tokenExpiry (seconds).
 * <p>
 * main: JSON on stdin → the encrypted resource value on stdout; with "-d", the reverse.
 */
public class SdkServer {

    /**
     * The store's catalogue: the product ids this game sells.
     */
    private static final List<String> PRODUCTS = List.of("coin_100", "coin_500");
    private static final long DELETION_WINDOW = 7L * 24 * 3600 * 1000;

    private static HttpServer server;
    private static JSONObject settings;
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, User> users = new HashMap<>();
    /** loginType/openID of a channel account → uid. */
    private static final Map<String, String> channels = new HashMap<>();
    private static final Map<String, JSONArray> accounts = new HashMap<>();
    private static final Map<String, JSONObject> orders = new HashMap<>();
    private static final Map<String, JSONArray> refunds = new HashMap<>();
    /** Paths of the backend that are down. */
    private static Set<String> down = Set.of();
    /** uid + "/" + name → saved text. */
    private static final Map<String, String> snapshots = new HashMap<>();
    private static final Map<String, String> emailCodes = new HashMap<>();
    /** "roles", "loginLogs", "events" → what was received. */
    private static final Map<String, JSONArray> received = new HashMap<>();

    /**
     * Starts the server once, on the port of the settings' first apiUrl.
     */
    public static synchronized void start(Context context) throws Exception {
        if (server != null) {
            return;
        }
        settings = new JSONObject(AesUtils.decrypt(context.getString(R.string.sf_sdk_config)));
        JSONObject domains = settings.getJSONObject("sdkDomainDetail").getJSONObject("data");
        int port = URI.create(domains.getJSONObject(domains.keys().next()).getString("apiUrl")).getPort();
        HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        created.createContext("/", SdkServer::handle);
        // The dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(created::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        server = created;
        System.out.println("[server] listening on 127.0.0.1:" + port);
    }

    /**
     * Stops the server, as a backend that is down; start brings it back with the state it kept. Not
     * synchronized: stop waits for the dispatcher thread, which may be waiting to enter handle.
     */
    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Puts the keys of the JSON object over the init config this server answers (a stop and start reads the
     * settings again).
     */
    public static synchronized void setInitConfig(String json) throws Exception {
        JSONObject keys = new JSONObject(json);
        JSONObject config = settings.getJSONObject("sdkInitConfig").getJSONObject("data");
        for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
            String key = it.next();
            config.put(key, keys.get(key));
        }
    }

    /**
     * The cloud save uid keeps under name, or null.
     */
    public static synchronized String snapshot(String uid, String name) {
        return snapshots.get(uid + "/" + name);
    }

    /**
     * The code last e-mailed to email (the mail itself is only printed).
     */
    public static synchronized String emailCode(String email) {
        return emailCodes.get(email);
    }

    /**
     * Records a refund the store made for a credited order of uid, named by its order id or by the game's cpOrderID.
     */
    public static synchronized void refund(String uid, String orderId) {
        for (Map.Entry<String, JSONObject> entry : orders.entrySet()) {
            JSONObject order = entry.getValue();
            if (orderId.equals(order.optString("cpOrderID")) && uid.equals(order.optString("uid")) && order.optInt("state") == 1) {
                orderId = entry.getKey();
            }
        }
        JSONObject order = orders.get(orderId);
        if (order == null || !uid.equals(order.optString("uid")) || order.optInt("state") != 1) {
            throw new IllegalArgumentException("no credited order " + orderId + " of " + uid);
        }
        refunds.computeIfAbsent(uid, k -> new JSONArray()).put(orderId);
    }

    /**
     * Takes these paths down (their requests get HTTP 503), as a part of the backend that is down; none brings all back.
     */
    public static synchronized void setDown(String... paths) {
        down = Set.of(paths);
    }

    public static synchronized JSONObject order(String orderId) throws Exception {
        JSONObject order = orders.get(orderId);
        return order == null ? null : new JSONObject(order.toString());
    }

    /**
     * A copy of what was received under kind: "roles", "loginLogs" or "events".
     */
    public static synchronized JSONArray received(String kind) throws Exception {
        return new JSONArray(received.getOrDefault(kind, new JSONArray()).toString());
    }

    private static synchronized void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        JSONObject envelope = new JSONObject();
        try {
            if (down.contains(path)) {
                exchange.sendResponseHeaders(503, -1);
                System.out.println("[server] " + exchange.getRequestMethod() + " " + path + " down");
                return;
            }
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            int code = 0;
            String msg = "ok";
            Object data = null;
            try {
                if (!List.of("/config/routes", "/test/uid", "/analytics/report").contains(path) && !signed(params)) {
                    throw new Reply(1, "sign not matched", null);
                }
                data = answer(path, params);
            } catch (Reply reply) {
                code = reply.code;
                msg = reply.getMessage();
                data = reply.data;
            } catch (Exception e) {
                code = 1001;
                msg = String.valueOf(e);
            }
            envelope.put("code", code).put("msg", msg).put("serverTime", System.currentTimeMillis()).putOpt("data", data);
            byte[] body = envelope.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(code == 404 ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            System.out.println("[server] " + exchange.getRequestMethod() + " " + path + " code=" + code);
        } catch (Exception e) {
            System.out.println("[server] " + exchange.getRequestMethod() + " " + path + " failed: " + e);
        } finally {
            exchange.close();
        }
    }

    private static Object answer(String path, Map<String, String> p) throws Exception {
        long now = System.currentTimeMillis();
        switch (path) {
            case "/init/log":
            case "/test/uid":
                return null;
            case "/init/config":
                return settings.getJSONObject("sdkInitConfig").getJSONObject("data");
            case "/config/routes":
                return settings.getJSONObject("sdkDomainDetail").getJSONObject("data");
            case "/analytics/report":
                JSONArray events = new JSONArray(need(p, "data"));
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    System.out.println("[server] analytics event " + event.optString("event_name") + " account="
                            + event.optString("account_id", "-") + " " + event.optJSONObject("properties"));
                }
                return store("events", events);
            case "/account/login":
                return login(p, now);
            case "/account/refresh":
                return session(p).issueToken(now).json(false, true);
            case "/account/link":
                return link(session(p), p);
            case "/account/list":
                return accounts.get(user(p).uid);
            case "/account/delete/check":
                return deletion(session(p), null, now);
            case "/account/delete":
                return deletion(session(p), p, now);
            case "/account/email/code":
                String code = String.format("%06d", random.nextInt(1000000));
                emailCodes.put(need(p, "email"), code);
                System.out.println("[server] e-mail code " + code + " to " + p.get("email"));
                return null;
            case "/account/login/log":
                return store("loginLogs", new JSONArray(need(p, "data")));
            case "/role/submit":
                user(p);
                return store("roles", new JSONArray().put(fields(p)));
            case "/order/products":
                return new JSONArray(PRODUCTS);
            case "/order/create":
                return createOrder(user(p), p, now);
            case "/order/check":
            case "/order/complete":
                return new JSONObject().put("state", credit(p));
            case "/order/update":
                JSONObject result = order(p, null).getJSONObject("orderResult");
                for (String key : List.of("platformPrice", "platformCurrency", "platformOrderId", "platformProductId")) {
                    result.putOpt(key, p.get(key));
                }
                return null;
            case "/order/query":
                return orders.containsKey(p.get("orderID")) ? order(p, user(p).uid) : null;
            case "/order/refund/check":
                return refundOwed(session(p).uid);
            case "/order/refund/list":
                return refundedOrders(user(p).uid);
            case "/snapshot/read":
                return snapshots.getOrDefault(user(p).uid + "/" + need(p, "name"), "");
            case "/snapshot/write":
                snapshots.put(user(p).uid + "/" + need(p, "name"), p.getOrDefault("data", ""));
                return null;
            case "/snapshot/delete":
                snapshots.remove(user(p).uid + "/" + need(p, "name"));
                return p.get("name");
            default:
                throw new Reply(404, "no such path", null);
        }
    }

    /**
     * Logs in the user bound to the channel account, creating both on its first login.
     */
    private static JSONObject login(Map<String, String> p, long now) throws Exception {
        User user = users.get(channels.get(need(p, "loginType") + "/" + need(p, "openID")));
        boolean created = user == null;
        if (created) {
            user = new User(String.valueOf(100001 + users.size()), now);
            users.put(user.uid, user);
            bind(user, p);
        }
        user.accountType = Integer.parseInt(p.get("loginType"));
        user.name = p.getOrDefault("name", user.name);
        user.loginName = p.getOrDefault("email", user.name);
        user.loginTime = now;
        return user.issueToken(now).json(created, true);
    }

    /**
     * A channel account bound to another uid answers 1023 with that user (without its token).
     */
    private static JSONObject link(User user, Map<String, String> p) throws Exception {
        String owner = channels.get(need(p, "loginType") + "/" + need(p, "openID"));
        if (owner != null && !owner.equals(user.uid)) {
            throw new Reply(1023, "account already linked to another user", users.get(owner).json(false, false));
        }
        if (owner == null) {
            bind(user, p);
        }
        return user.json(false, true);
    }

    private static void bind(User user, Map<String, String> p) throws Exception {
        channels.put(p.get("loginType") + "/" + p.get("openID"), user.uid);
        accounts.computeIfAbsent(user.uid, k -> new JSONArray()).put(new JSONObject()
                .put("accountType", Integer.parseInt(p.get("loginType"))).put("accountId", p.get("openID"))
                .putOpt("name", p.get("name")).putOpt("email", p.get("email")).putOpt("picture", p.get("picture")));
    }

    /**
     * Without p, only checks and answers the period a deletion would get; with p, also checks the
     * e-mailed code and starts it. 1020: already being deleted, 1018: a refund is owed, 1019: wrong code.
     */
    private static JSONObject deletion(User user, Map<String, String> p, long now) throws Exception {
        if (user.deleteEnd > now) {
            throw new Reply(1020, "account deletion already requested", null);
        }
        if (refunds.containsKey(user.uid)) {
            throw new Reply(1018, "a refund is owed", null);
        }
        if (p != null) {
            if (!need(p, "code").equals(emailCodes.get(need(p, "email")))) {
                throw new Reply(1019, "verification code is wrong", null);
            }
            emailCodes.remove(p.get("email"));
            user.deleteEnd = now + DELETION_WINDOW;
        }
        return new JSONObject().put("startTime", now).put("endTime", now + DELETION_WINDOW);
    }

    private static JSONObject createOrder(User user, Map<String, String> p, long now) throws Exception {
        if (!PRODUCTS.contains(p.get("productID"))) {
            throw new Reply(2008, "product not on sale", null);
        }
        String orderId = "SF" + (100001 + orders.size());
        JSONObject result = new JSONObject().put("orderID", orderId)
                .put("productID", p.get("productID")).put("realProductID", p.get("productID"));
        orders.put(orderId, fields(p).put("state", 0).put("orderResult", result));
        return result;
    }

    /**
     * Credits the order when the purchase is of its product and by its user: state 1, else 3 (unknown).
     */
    private static int credit(Map<String, String> p) throws Exception {
        JSONObject order = orders.get(p.get("orderID"));
        if (order == null || !order.getString("uid").equals(p.get("uid"))
                || !order.getJSONObject("orderResult").getString("realProductID").equals(p.get("productID"))) {
            return 3;
        }
        order.put("state", 1).put("purchaseToken", p.get("purchaseToken"));
        order.getJSONObject("orderResult").putOpt("platformOrderId", p.get("platformOrderId"));
        return 1;
    }

    private static JSONObject order(Map<String, String> p, String uid) throws Exception {
        JSONObject order = orders.get(need(p, "orderID"));
        if (order == null || uid != null && !uid.equals(order.getString("uid"))) {
            throw new Reply(1001, "unknown order", null);
        }
        return order;
    }

    private static JSONObject refundOwed(String uid) throws Exception {
        JSONArray ids = refunds.get(uid);
        double amount = 0;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            amount += orders.get(ids.getString(i)).optDouble("price", 0);
        }
        return ids == null ? null : new JSONObject().put("amount", amount);
    }

    /**
     * The refunded orders of uid as order records: the order's fields with its id and state as "id" and "status".
     */
    private static JSONArray refundedOrders(String uid) throws Exception {
        JSONArray ids = refunds.getOrDefault(uid, new JSONArray());
        JSONArray records = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject order = orders.get(ids.getString(i));
            records.put(new JSONObject(order.toString()).put("id", ids.getString(i)).put("status", order.getInt("state")));
        }
        return records;
    }

    private static User user(Map<String, String> p) throws Reply {
        User user = users.get(need(p, "uid"));
        if (user == null) {
            throw new Reply(1001, "unknown uid", null);
        }
        return user;
    }

    /**
     * An unknown uid, wrong or expired token answers 1003, which ends the client's session.
     */
    private static User session(Map<String, String> p) throws Reply {
        User user = users.get(p.get("uid"));
        if (user == null || !user.token.equals(p.get("token")) || user.tokenExpiry < System.currentTimeMillis()) {
            throw new Reply(1003, "session expired", null);
        }
        return user;
    }

    private static String need(Map<String, String> p, String key) throws Reply {
        String value = p.get(key);
        if (value == null) {
            throw new Reply(1001, "missing " + key, null);
        }
        return value;
    }

    /**
     * The request's own fields, without appID, timestamp and sign.
     */
    private static JSONObject fields(Map<String, String> p) throws Exception {
        JSONObject object = new JSONObject(p);
        object.remove("appID");
        object.remove("timestamp");
        object.remove("sign");
        return object;
    }

    private static Object store(String kind, JSONArray items) {
        JSONArray list = received.computeIfAbsent(kind, k -> new JSONArray());
        for (int i = 0; i < items.length(); i++) {
            list.put(items.opt(i));
        }
        return null;
    }

    private static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                params.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Same rule as the client: sorted params except sign and empty values, "key=value&...",
     * then "secretKey=KEY", MD5 in upper-case hex.
     */
    private static boolean signed(Map<String, String> p) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(p).entrySet()) {
            if (!"sign".equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        text.append("secretKey=").append(settings.getString("sdkAppKey"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        return settings.getString("sdkAppId").equals(p.get("appID"))
                && String.format("%032X", new BigInteger(1, md5)).equals(p.get("sign"));
    }

    /**
     * JSON settings on stdin → the value of R.string.sf_sdk_config on stdout; "-d" turns a value back into JSON.
     */
    public static void main(String[] args) throws Exception {
        String in = new String(System.in.readAllBytes(), StandardCharsets.UTF_8).trim();
        System.out.println(args.length > 0 && args[0].equals("-d") ? AesUtils.decrypt(in) : AesUtils.encrypt(in));
    }

    private static class User {
        final String uid;
        final long registerTime;
        String token = "";
        long tokenExpiry;
        long loginTime;
        int accountType;
        String name;
        String loginName;
        long deleteEnd;

        User(String uid, long registerTime) {
            this.uid = uid;
            this.registerTime = registerTime;
        }

        User issueToken(long now) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokenExpiry = now + Long.getLong("sf.server.tokenExpiry", 2592000L) * 1000;
            return this;
        }

        JSONObject json(boolean newAccount, boolean withToken) throws Exception {
            return new JSONObject().put("uid", uid).putOpt("token", withToken ? token : null)
                    .putOpt("name", name).putOpt("loginName", loginName).put("newAccount", newAccount ? 1 : 0)
                    .put("loginTime", loginTime).put("expiredTime", (tokenExpiry - System.currentTimeMillis()) / 1000)
                    .put("registerTime", registerTime).put("accountType", accountType);
        }
    }

    private static class Reply extends Exception {
        final int code;
        final Object data;

        Reply(int code, String msg, Object data) {
            super(msg);
            this.code = code;
            this.data = data;
        }
    }
}
