/*
 * Fans SDK lifecycle, login, payment, role and error events out to every analytics tracker
 * registered in a name-keyed map, and forwards custom events after checking their names. Plugins
 * enter through registerPlugin and leave through unregisterPlugin; each notify method then walks
 * the current map and calls the matching tracker method, catching and logging a failure from one
 * tracker so the others still receive the event. Custom events pass checkEventValid before
 * trackEvent sends them to all trackers or trackEventSingle sends them to one. whenPluginReady
 * runs work at once for an initialized tracker or queues it by name in pendingTasks, which
 * getPendingTasks exposes.
 */
package com.sf.sdk.analytics;

import android.text.TextUtils;

import com.sf.sdk.SFRequestListener;
import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFOrder;
import com.sf.sdk.data.SFRoleData;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.plugin.PluginInfo;
import com.sf.sdk.plugin.PluginManager;
import com.sf.sdk.session2.BaseOrder;
import com.sf.sdk.session2.TimeSpan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class AnalyticsManager {
    /**
     * Accepts 1 to 50 characters: one ASCII letter followed by up to 49 letters, ASCII digits or
     * underscores. For example "level_up2" matches, while "2level", "level-up" and a 51-character
     * name do not. The same rule is applied to event names and to property keys.
     */
    private static final Pattern eventNamePattern = Pattern.compile(
            "^[a-zA-Z][a-zA-Z\\d_]{0,49}$", Pattern.CASE_INSENSITIVE);

    /**
     * Registered trackers keyed by plugin name. A ConcurrentHashMap rejects null keys, so any
     * lookup, insert or remove with a null name throws NullPointerException. Its iterators are
     * weakly consistent, so a tracker registered or removed while a notify loop runs may or may
     * not be reached by that loop.
     */
    private final Map<String, AnalyticsTracker> plugins = new ConcurrentHashMap<>();
    /**
     * Set and cleared only by register and unregister, for the name "AppsFlyer". trackEvent reads
     * it to decide which tracker receives the request listener.
     */
    private boolean appsFlyerRegistered;
    /**
     * Per-name queues of Runnables for trackers that were missing or not yet initialized when
     * whenPluginReady was called. Each list is a CopyOnWriteArrayList, so adding and iterating
     * from different threads does not throw ConcurrentModificationException.
     */
    private final Map<String, List<Runnable>> pendingTasks = new ConcurrentHashMap<>();

    /**
     * Holds no static state of its own. The shared instance is whichever one PluginManager keeps,
     * so the other methods reach themselves through this call when they report internal errors.
     */
    public static AnalyticsManager getInstance() {
        return PluginManager.getInstance().getAnalyticsManager();
    }

    /**
     * 注册分析、追踪插件
     */
    public void registerPlugin(PluginInfo info) {
        // A null info, or an info whose plugin is null, is only logged. A plugin that does not
        // implement AnalyticsTracker is logged and rejected.
        if (info != null && info.getPlugin() != null) {
            if (!(info.getPlugin() instanceof AnalyticsTracker)) {
                Logger.w("SFSDK", "Failed to register analytics plugin, the plugin is not implement IAnalytics");
                return;
            }

            // A second registration under a name already present is ignored, so the first tracker
            // registered for a name stays in place.
            if (!plugins.containsKey(info.getName())) {
                AnalyticsTracker tracker = (AnalyticsTracker)info.getPlugin();
                plugins.put(info.getName(), tracker);
                // The flag is set only when a new tracker is actually stored under this name.
                if (TextUtils.equals(info.getName(), "AppsFlyer")) {
                    appsFlyerRegistered = true;
                }
            }
        } else {
            Logger.w("SFSDK", "Failed to register analytics plugin, the plugin is null");
        }

    }

    /**
     * Removing a name that is absent does nothing. The name's pendingTasks queue is left
     * untouched, so tasks queued earlier stay listed after the tracker is gone.
     */
    public void unregisterPlugin(PluginInfo info) {
        if (info != null) {
            plugins.remove(info.getName());
            if (TextUtils.equals(info.getName(), "AppsFlyer")) {
                appsFlyerRegistered = false;
            }
        }
    }

    /**
     * Returns the live queue for the name, or null if nothing was ever queued. It is the same list
     * that whenPluginReady keeps adding to.
     */
    public List getPendingTasks(String pluginName) {
        return pendingTasks.get(pluginName);
    }

    /**
     * Runs the task on the caller's thread when the named tracker exists and reports itself
     * initialized. Otherwise it appends the task to that name's queue. Nothing in this class later
     * runs or drains queued tasks; they are reachable only through getPendingTasks.
     */
    public void whenPluginReady(String pluginName, Runnable task) {
        AnalyticsTracker plugin = getPlugin(pluginName);
        if (plugin != null && plugin.isInitialized()) {
            task.run();
            return;
        }
        // Otherwise keep the task queued under the plugin's name
        List<Runnable> tasks;
        // Finding or creating the list under one lock stops two callers from each creating and
        // putting a list for the same name, where the later put would replace the earlier list and
        // lose its tasks.
        synchronized (pendingTasks) {
            tasks = pendingTasks.get(pluginName);
            if (tasks == null) {
                tasks = new CopyOnWriteArrayList<>();
                pendingTasks.put(pluginName, tasks);
            }
        }
        // Adding happens outside the lock, which is enough because the list itself is thread-safe.
        tasks.add(task);
    }

    /**
     * Asks every registered tracker to run its own pending work. Unlike the other notify methods
     * there is no try/catch, so an exception from one tracker reaches the caller and the trackers
     * after it in iteration order are not called.
     */
    public void notifyReady() {
        Iterator iterator = this.plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            plugin.executeTasks();
        }
    }

    /**
     * Every notify method below has this shape: walk the current trackers, call one tracker method
     * with the arguments unchanged, and catch any Exception. On failure the stack trace is printed
     * and the tracker's class name is logged, and the loop goes on to the next tracker.
     */
    public void notifyDebugMode(boolean debugMode) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.setDebugMode(debugMode);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin setDebugMode failed." + plugin.getClass().getName());
            }
        }
    }

    public void notifyInitStart() {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logInitStart();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onInitStart failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifySetUserId(String userId) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.setUserId(userId);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin setUserId failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyInitSuccess() {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.onInitSuccess();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onInitSuccess failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyInitFailed(int errorCode, String msg) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.onInitFailed(errorCode, msg);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onInitFailed failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyLoginBegin(int loginType) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logLoginBegin(loginType);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onLoginBegin failed." + plugin.getClass().getName());
            }
        }

    }

    /**
     * Same as the two-argument form with resumeFromBackground set to false.
     */
    public void notifyLoginSuccess(SFUser user) {
        notifyLoginSuccess(user, false);
    }

    public void notifyLoginSuccess(SFUser user, boolean resumeFromBackground) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logLoginSuccess(user, resumeFromBackground);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onLoginSuccess failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyLoginFailed(int loginType, int errorCode, String msg) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logLoginFailed(loginType, errorCode, msg);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onLoginFailed failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyRegister(SFUser user) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logRegister(user);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onRegister failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyLinkBegin(int loginType, SFUser user) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logLinkBegin(loginType, user);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onLinkBegin failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyLinkSuccess(int loginType, SFUser user) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logLinkSuccess(loginType, user);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onLinkSuccess failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyLinkFailed(int loginType, int errorCode, String msg) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logLinkFailed(loginType, errorCode, msg);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onLinkFailed failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyAuthorizationFailed(int accountType, int errorCode, String msg) {
        // Same as the four-argument form with null extras. The map reaches each tracker as given,
        // without a null check or a copy.
        notifyAuthorizationFailed(accountType, errorCode, msg, null);
    }

    public void notifyAuthorizationFailed(int accountType, int errorCode, String msg, Map extras) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logAuthorizationFailed(accountType, errorCode, msg, extras);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onAuthorizationFailed failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyLogout() {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.onLogout();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onLogout failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyRefreshToken(String event, SFUser user) {
        // Passes Integer.MIN_VALUE as the error code and a null message to the four-argument form,
        // which calls logTokenRefresh with those values.
        notifyRefreshToken(event, user, Integer.MIN_VALUE, null);
    }

    public void notifyRefreshToken(String event, SFUser user, int errorCode,  String msg) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logTokenRefresh(event, user, errorCode, msg);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onRefreshToken failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyPreRegistration(BaseOrder registrationOrder) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logPreRegistration(registrationOrder);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onPreRegistration failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyPaymentEvent(String eventName, SFOrder order) {
        // Passes Integer.MIN_VALUE as the error code and a null message to the four-argument form,
        // the same convention used for notifyRefreshToken.
        notifyPaymentEvent(eventName, order, Integer.MIN_VALUE, null);
    }

    public void notifyPaymentEvent(String eventName, SFOrder order, int errorCode,  String msg) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logPurchase(eventName, order, errorCode, msg);
            } catch (Exception e) {
                e.printStackTrace();
                // The event name is included in the log so a failing tracker can be tied to the
                // specific payment event.
                Logger.e("SFSDK", "The analytic plugin onPaymentEvent failed.[" + eventName + "]" + plugin.getClass().getName());
            }
        }

    }

    public void notifyRoleEvent(String eventName, SFRoleData roleData) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logRoleEvent(eventName, roleData);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onRoleEvent failed.[" + eventName + "]" + plugin.getClass().getName());
            }
        }

    }

    public void notifyEmailVerify(String email, String verifyType) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logEmailVerify(email, verifyType);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onEmailVerify failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyDeleted(TimeSpan time) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logAccountDeleted(time);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onDeleted failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifySdkInternalError(String error) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logInternalError(error);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onSdkInternalError failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifySdkParseError(String url, String result, String error) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logParseError(url, result, error);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onSdkParseError failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyCompleteTutorial(String tutorialId, String content) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logTutorialCompletion(tutorialId, content);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onCompleteTutorial failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyGameServerError(String error, String domain, String reason) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logGameServerError(error, domain, reason);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onGameServerError failed." + plugin.getClass().getName());
            }
        }

    }

    public void notifyGameCustomReview(float score, String content) {
        Iterator iterator = plugins.values().iterator();

        while(iterator.hasNext()) {
            AnalyticsTracker plugin = (AnalyticsTracker)iterator.next();

            try {
                plugin.logGameCustomReview(score, content);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("SFSDK", "The analytic plugin onGameCustomReview failed." + plugin.getClass().getName());
            }
        }

    }

    /**
     * An event that fails checkEventValid is dropped after logging, and the listener is never
     * called. A passing event goes to every registered tracker, but the listener goes to only one
     * of them.
     */
    public void trackEvent(String eventName, Map valueMap, SFRequestListener listener) {
        if(checkEventValid(eventName, valueMap)) {
            // A null map is replaced by one empty HashMap. That single map instance is then passed
            // to every tracker in turn.
            if(null == valueMap) {
                valueMap = new HashMap();
            }
            // Stays 0 until the first tracker accepts the event without throwing. When the
            // "AppsFlyer" flag is off, that first tracker in map iteration order receives the
            // listener, and because ConcurrentHashMap does not follow registration order, which
            // tracker that is cannot be predicted.
            int requestReplyIndex = 0;

            for(Map.Entry<String,AnalyticsTracker> entry : plugins.entrySet()) {
                AnalyticsTracker plugin = entry.getValue();

                try {
                    // The listener goes to AppsFlyer if it is registered, otherwise to the first plugin only
                    if (appsFlyerRegistered && "AppsFlyer".equals(entry.getKey())) {
                        plugin.addCommonProperties(eventName, valueMap, listener);
                    } else {
                        // When the flag is on, every other tracker gets null here. When it is off,
                        // only the tracker seen while the index is still 0 gets the listener.
                        // Example: trackers A and B, flag off, A throws. The index stays 0, so B
                        // receives the listener.
                        plugin.addCommonProperties(eventName, valueMap, requestReplyIndex == 0 && !appsFlyerRegistered ? listener : null);
                    }
                    // Reached only after a call that did not throw, so a failing first tracker
                    // passes the listener on to the next one.
                    requestReplyIndex = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("SFSDK", "The analytic plugin onTrackEvent failed." + plugin.getClass().getName());
                }
            }
        }

    }
    /**
     * Sends the event only to the named tracker and always hands it the listener. The event is not
     * queued or held back when that tracker is not initialized. An unknown name, or an event that
     * fails validation, returns silently without calling the listener.
     */
    public void trackEventSingle(String pluginName, String eventName, Map valueMap, SFRequestListener listener) {
        AnalyticsTracker plugin = null;
        try {
            // With a null name and a non-empty plugin map, the lookup throws NullPointerException.
            // The catch below handles it and reports it like any other failure.
            plugin = getPlugin(pluginName);
            if(plugin != null) {
                if(checkEventValid(eventName, valueMap)) {
                    if(valueMap == null){
                        valueMap = new HashMap();
                    }
                    plugin.addCommonProperties(eventName, valueMap, listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String errorMsg = "AnalyticsManager:onTrackEventSingle:" + eventName + " with exception:" +  e.getMessage();
            // Failures are reported as an internal-error event to all trackers through
            // notifySdkInternalError. That call goes through the instance PluginManager returns
            // rather than through this.
            AnalyticsManager.getInstance().notifySdkInternalError(errorMsg);
            if(plugin != null)
                Logger.e("SFSDK", "The analytic plugin onTrackEvent failed." + plugin.getClass().getName());
        }
    }

    /**
     * Returns null when no trackers are registered, before the map lookup. This means a null name
     * is tolerated only while the map is empty.
     */
    private AnalyticsTracker getPlugin(String pluginName) {
        if(plugins.isEmpty()) return null;
        return plugins.get(pluginName);
    }

    private static boolean isValidName(String name) {
        return name != null && eventNamePattern.matcher(name).matches();
    }

    /**
     * Returns true only if the event name matches eventNamePattern and every key in valueMap is
     * non-empty and matches it too. Values are never inspected. A null or empty map passes on the
     * event name alone.
     */
    private boolean checkEventValid(String eventName, Map valueMap) {
        try{
            // TextUtils.isEmpty treats null and "" alike, so both take this branch with a clearer
            // message than the pattern check would give.
            if (TextUtils.isEmpty(eventName)) {
                Logger.e("SFSDK", "The event name cannot be null or empty.");
                return false;
            } else if (!isValidName(eventName)) {
                Logger.e("SFSDK", "The event name " + eventName + " is invalid. The event name must be string that starts with English letter, and contains letter, number, and '_'. The max length of the event name is 50.");
                return false;
            } else if (valueMap != null && !valueMap.isEmpty()) {
                Iterator iterator = valueMap.entrySet().iterator();

                while(iterator.hasNext()) {
                    // Keys are read as String. A map with a non-String key therefore throws
                    // ClassCastException here, which the catch below turns into a false result and
                    // an internal-error report.
                    Map.Entry<String, String> entry = (Map.Entry)iterator.next();
                    String propertyName = entry.getKey();
                    if (TextUtils.isEmpty(propertyName)) {
                        Logger.e("SFSDK", "The params cannot contain null or empty property name.");
                        return false;
                    }

                    // Checks stop at the first bad key, so only that key is logged. For example,
                    // with keys "score" and "2x", "2x" is reported and the event is rejected.
                    if (!isValidName(propertyName)) {
                        Logger.e("SFSDK", "The property name " + propertyName + " is invalid. The property name must be string that starts with English letter, and contains letter, number, and '_'. The max length of the event name is 50.");
                        return false;
                    }
                }
                return true;
            }
            return true;
        }catch (Exception e){
            String errorMsg = "AnalyticsManager:checkEventValid:" + eventName + " with exception:" +  e.getMessage();
            AnalyticsManager.getInstance().notifySdkInternalError(errorMsg);
            Logger.e("SFSDK", "Check event valid failed with exception:" + e.getMessage());
            return false;
        }
    }
}
