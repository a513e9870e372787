/*
 * Runs the queued callbacks and then empties the queue on every setEnabled call, whatever the flag
 * value.
 */
package com.sf.sdk.startup;

import java.util.ArrayList;
import java.util.List;

public class DeferredRunner {
    private static final List callbacks = new ArrayList();
    private static boolean enabled = false;
    public static void setEnabled(boolean enabled) {
        DeferredRunner.enabled = enabled;

        // Callbacks run on the caller's thread in insertion order; an exception stops the rest and
        // skips clear.
        for(Runnable callback : (List<Runnable>) callbacks){
            callback.run();
        }

        callbacks.clear();
    }
}
