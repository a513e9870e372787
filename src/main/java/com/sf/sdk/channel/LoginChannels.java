/*
 * Maps numeric login-channel codes to display names and holds a list of package names. Only
 * VISITOR (1) and PLAY_GAMES (8) have names.
 */
package com.sf.sdk.channel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class LoginChannels {
    public static final int VISITOR = 1;
    public static final int PLAY_GAMES = 8;

    public static final List facebookPackages = Arrays.asList(
            "com.facebook.katana",
            "com.gbox.com.facebook.katana",
            "com.facebook.lite");

    private static final Map channelNames = new HashMap() {
        {
            put(VISITOR, "Visitor");
            put(PLAY_GAMES, "PlayGames");
        }
    };

    /**
     * Never returns null: an unmapped code such as 5 gives "".
     */
    public static String getChannelName(int code) {
        String channelName = (String)channelNames.get(code);
        return channelName == null ? "" : channelName;
    }
}
