/*
 * Carries activity results and the host's destroy to login code. create finds or attaches a
 * fragment without UI under a fixed tag, and handlers register ActivityListeners on it. The
 * framework's calls to the fragment's onActivityResult and onDestroy then fan out to every
 * listener in the set.
 */
package com.sf.sdk.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A headless fragment added once to the host activity. Activities started through it with
 * startActivityForResult return their results to it, and it passes those results and the host's
 * destroy on to the registered ActivityListeners. The activity's fragment manager keeps it alive,
 * so login handlers may hold it only weakly.
 */
public class LoginRequest extends Fragment {
    /**
     * Fragment tag that create looks up, so a second create on the same activity finds this
     * instance instead of adding another.
     */
    private static final String TAG = "com.sf.sdk.lifecycle.LoginRequest";

    /**
     * A set, because handlers register the same listener again on every attempt. Listeners may
     * remove themselves while being called.
     */
    private final Set<ActivityListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Returns the request already added to the activity, or adds a new one. Main thread only.
     */
    public static LoginRequest create(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        LoginRequest request = (LoginRequest) manager.findFragmentByTag(TAG);
        if (request == null) {
            request = new LoginRequest();
            // commitNow makes the fragment findable at once, so a create right after this one
            // still finds it; allowing state loss lets the add go through even after the activity
            // has saved its state.
            manager.beginTransaction().add(request, TAG).commitNowAllowingStateLoss();
        }
        return request;
    }

    /**
     * The request keeps its listeners itself.
     */
    public LoginRequest getListenerRegistry() {
        return this;
    }

    public void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ActivityListener listener) {
        listeners.remove(listener);
    }

    /**
     * True while the request is attached to its activity.
     */
    public boolean isActive() {
        return isAdded();
    }

    /**
     * Always null: the host is a plain Activity, not an androidx FragmentActivity, so callers use
     * getAppFragment().
     */
    public androidx.fragment.app.Fragment getFragment() {
        return null;
    }

    public Fragment getAppFragment() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The loop runs over a snapshot of the set, so listeners added or removed during dispatch
        // take effect from the next call.
        for (ActivityListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are told but not removed; they stay in the set of the fragment being
        // destroyed.
        for (ActivityListener listener : listeners) {
            listener.onDestroy();
        }
    }
}
