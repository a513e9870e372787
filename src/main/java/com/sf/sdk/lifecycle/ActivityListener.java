/*
 * Two callbacks that LoginRequest forwards to every registered listener from its own
 * onActivityResult and onDestroy.
 */
package com.sf.sdk.lifecycle;

import android.content.Intent;

/**
 * Receives the host activity's results and its destroy through a LoginRequest.
 */
public interface ActivityListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
