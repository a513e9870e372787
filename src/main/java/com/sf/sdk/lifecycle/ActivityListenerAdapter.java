/*
 * Empty implementation of both callbacks; LoginRequest calls it like any listener, and an override
 * replaces the no-op for that callback only.
 */
package com.sf.sdk.lifecycle;

import android.content.Intent;

/**
 * ActivityListener with empty bodies, so a listener overrides only the callbacks it needs.
 */
public class ActivityListenerAdapter implements ActivityListener {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy() {
    }
}
