// Stand-in for the advertising id (play-services-ads-identifier AdvertisingIdClient): the id is
// served by the Play services host app, which can't be had here.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives an advertising id made on first use and kept in the app's preferences, so it stays the
 * same for this install.
 */
public class AdvertisingIdClient {

    /**
     * There is no main-thread check, unlike Play services, which throws there; the id here is per
     * install, not per device.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("stub_advertising_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
