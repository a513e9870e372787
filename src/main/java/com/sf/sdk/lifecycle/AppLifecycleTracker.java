/*
 * Tracks activity lifecycle callbacks to decide when the app enters the foreground or background,
 * and sends analytics at those moments. Started activities are kept as weak references in a list
 * guarded by lock. A foreground entry is handled in two cases: the list is empty when an activity
 * starts, or it gains its first entry during a pause or resume. The last stop leaves the list
 * empty, flags the return from background and starts a timer. Each handled foreground entry sends
 * an "sdk_app_start" event with the background time, then may send a login-success event for a
 * user with a valid token.
 */
package com.sf.sdk.lifecycle;

import android.app.Activity;
import android.os.Bundle;

import com.sf.sdk.common.log.Logger;
import com.sf.sdk.data.SFUser;
import com.sf.sdk.login2.LoginFlow;
import com.sf.sdk.login2.UserStore;
import com.sf.sdk.analytics.AnalyticsManager;
import com.sf.sdk.platform.NetworkMonitor;
import com.sf.sdk.platform.SFPlatformImpl;
import com.sf.sdk.session.SdkManager;
import com.sf.sdk.session2.ElapsedTimer;
import com.sf.sdk.util.DateUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppLifecycleTracker extends ActivityCallbacks {
    /**
     * Cleared on the first handled foreground entry; after that, only resumedFromBackground lets
     * onAppForeground through.
     */
    private volatile Boolean firstRun = Boolean.TRUE;
    /**
     * Set only when the last tracked activity stops and never reset in this class, so after the
     * first background period every later foreground entry is handled.
     */
    private boolean resumedFromBackground = false;
    private final Object lock = new Object();
    private WeakReference currentActivity;
    /**
     * Holds activities that have started and not yet stopped. Entries whose activity was collected
     * are not pruned, so they still count toward the size.
     */
    private final List startedActivities = new ArrayList<>();
    /**
     * Created at the last stop and nulled on the next foreground entry, so a duration is only sent
     * after a background period.
     */
    private ElapsedTimer backgroundTimer;

    private void onFirstStart() {
    }

    private void onFirstStop() {
    }

    private void onAppForeground(final Activity activity) {
        if (firstRun || resumedFromBackground) {
            firstRun = Boolean.FALSE;
            reportBackgroundDuration();
            onFirstStart();
            reportSessionStart();
        }
    }

    private void reportSessionStart() {
        final SFUser user =
                SFPlatformImpl.getInstance().getCurrentUser();
        if (!LoginFlow.isTokenValid(user)) {
            return;
        }
        final long lastLoginTime =
                SdkManager.getInstance().getLastLoginTime();
        final long currentTime = System.currentTimeMillis();
        // A lastLoginTime of 0 means none is recorded yet, so nothing is reported. Updating the
        // login time afterwards limits this block to once per calendar day.
        if (lastLoginTime > 0 &&
                !DateUtils.isSameDay(lastLoginTime, currentTime)) {
            UserStore.addLoginRecord(user.getUid());
            if (NetworkMonitor.getInstance().isConnected()) {
                SFPlatformImpl.getInstance().syncPendingLogs();
            }
            // Runs once the "AppsFlyer" plugin is ready, and reads the resumedFromBackground field
            // at that time rather than when the task is queued.
            AnalyticsManager.getInstance().
                    whenPluginReady("AppsFlyer",
                            new Runnable() {
                                @Override
                                public void run() {
                                    AnalyticsManager.getInstance()
                                            .notifyLoginSuccess(user,
                                                    resumedFromBackground);
                                }
                            });
            SdkManager.getInstance().setLastLoginTime(currentTime);
        }
    }

    private void reportBackgroundDuration() {
        final Map<String, Object> params = new HashMap<>();
        if (backgroundTimer != null) {
            // Milliseconds become float seconds, e.g. 2500 becomes 2.5. On the very first start
            // there is no timer, so the key is omitted.
            params.put("background_duration",
                    backgroundTimer.getElapsedMillis() / 1000f);
        }
        // The flag is boxed into the map now, so the queued event keeps the value it had at this
        // foreground entry.
        params.put("resume_from_background",
                resumedFromBackground);
        AnalyticsManager.getInstance().whenPluginReady("AppsFlyer",
                new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsManager.getInstance().
                                trackEventSingle("AppsFlyer",
                                        "sdk_app_start", params, null);
                    }
                });
        backgroundTimer = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        super.onActivityCreated(activity, savedInstanceState);
        updateCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        synchronized (lock) {
            // True means the activity is untracked because its onActivityStarted was missed. It is
            // added here and, if it is now the only entry, counts as a foreground entry.
            if (checkAndRemoveActivity(activity, false)) {
                Logger.w("SFSDK", "onActivityPaused: The SDK was initialized " +
                        "after the onActivityStart of " + activity);
                startedActivities.add(new WeakReference(activity));
                if (startedActivities.size() == 1) {
                    onAppForeground(activity);
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        updateCurrentActivity(activity);
        synchronized (lock) {
            if (checkAndRemoveActivity(activity, false)) {
                Logger.w("SFSDK", "onActivityResumed: The SDK was initialized " +
                        "after the onActivityStart of " + activity);
                startedActivities.add(new WeakReference(activity));
                if (startedActivities.size() == 1) {
                    onAppForeground(activity);
                }
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        updateCurrentActivity(activity);
        try {
            synchronized (lock) {
                // Checked before adding so the empty-to-one transition is seen. Java monitors are
                // reentrant, so checkAndRemoveActivity locking the same object again does not
                // block.
                if (startedActivities.isEmpty()) {
                    onAppForeground(activity);
                }
                // An activity started again without a stop stays a single entry, and only a
                // warning is logged.
                if (checkAndRemoveActivity(activity, false)) {
                    startedActivities.add(new WeakReference(activity));
                } else {
                    Logger.w("SFSDK", "Unexpected state. " +
                            "The activity might not be stopped correctly: " + activity);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        try {
            synchronized (lock) {
                // With rm true, a tracked activity is removed. An untracked one only logs, and
                // because of the else it never triggers the background transition.
                if (checkAndRemoveActivity(activity, true)) {
                    Logger.w("SFSDK", "onActivityStopped: The SDK might " +
                            "be initialized after the onActivityStart of " + activity);
                } else if (startedActivities.size() == 0) {
                    updateCurrentActivity(null);
                    try {
                        onFirstStop();
                        resumedFromBackground = true;
                        backgroundTimer = new ElapsedTimer();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get the current foreground activity once the
     * SDK is initialized and an activity is created
     *
     * @return The current activity
     */
    public Activity getCurrentActivity() {
        // Read once into a local so the null check and get() see the same reference even if
        // another thread replaces the field.
        final WeakReference reference = currentActivity;
        return reference == null ? null : (Activity)reference.get();
    }

    private void updateCurrentActivity(final Activity activity) {
        // The same activity passed again is kept as is. A different activity, or null, clears the
        // old reference first.
        if (currentActivity != null) {
            if (activity == null ||
                    activity != currentActivity.get()) {
                currentActivity.clear();
                currentActivity = null;
            } else {
                // Same activity, do nothing
                return;
            }
        }
        if (activity != null) {
            currentActivity = new WeakReference(activity);
            Logger.d("SFSDK", "The current activity is " + activity.getClass().getName());
        }
    }

    // Returns true when the activity is not tracked; a tracked one is removed if rm is set
    private boolean checkAndRemoveActivity(Activity activity,
                                           boolean rm) {
        synchronized (lock) {
            Iterator iterator = startedActivities.iterator();
            while (iterator.hasNext()) {
                final WeakReference reference = (WeakReference) iterator.next();
                if (reference.get() == activity) {
                    if (rm) iterator.remove();
                    return false;
                }
            }
        }
        return true;
    }
}
