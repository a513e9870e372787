// Stand-in for the Cocos2d-x script bridge (org.cocos2dx.lib): there is no script engine here, so each string the
// game sends to the script side is handed to the start (and to tests), which prints it.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> evaluated = new ArrayList<>();
    private static Consumer<String> handler;

    /** Who receives the strings sent to the script side (the start prints them). */
    public static synchronized void setHandler(Consumer<String> consumer) {
        handler = consumer;
    }

    /** The strings sent to the script side so far, oldest first; taking them clears the list. */
    public static synchronized List<String> takeEvaluated() {
        List<String> copy = new ArrayList<>(evaluated);
        evaluated.clear();
        return copy;
    }

    /**
     * Only records and forwards the string, always returning 0, unlike Cocos2d-x, whose native
     * method evaluates it.
     */
    public static synchronized int evalString(String js) {
        evaluated.add(js);
        if (handler != null) {
            handler.accept(js);
        }
        return 0;
    }
}
