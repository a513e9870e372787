package com.sf.sdk.device;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.sf.sdk.queue.SdkConfig;

public class ServerClock {

    private int retentionDays = 10;
    private int databaseLimit = 10000;

    private static final Object lock = new Object();
    private static ServerClock instance;

    private ServerClock(Context context) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        // Both values may be overridden by integer resources of the host app
        try {
            int id = resources.getIdentifier("SFRetentionDays", "integer", packageName);
            retentionDays = resources.getInteger(id);
        } catch (Exception ignored) {
            // we keep the default value
        }

        try {
            int id = resources.getIdentifier("SFDatabaseLimit", "integer", packageName);
            databaseLimit = resources.getInteger(id);
        } catch (Exception ignored) {
            // we keep the default value
        }

        // Runs only once, because the constructor runs only for the first getInstance call.
        SdkConfig.init(context);
    }

    /**
     * Gets the instance of the ServerClock, using the provided context to create it if it doesn't exist yet.
     * If the instance already exists, the context provided here isn't used.
     * @param context Context to use if this class hasn't been instantiated yet.
     * @return The instance of this class.
     */
    public static ServerClock getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ServerClock(context);
            }

            return instance;
        }
    }

    public int getDatabaseLimit() {
        // Never below 5000: a configured limit of 100 still gives 5000.
        return Math.max(databaseLimit, 5000);
    }

    public long getRetentionMillis() {
        int days = retentionDays;
        // Out-of-range values fall back to 10 days
        return DateUtils.DAY_IN_MILLIS * (days > 10 || days < 0 ? 10 : days);
    }
}
