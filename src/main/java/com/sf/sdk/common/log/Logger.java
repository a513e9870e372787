/*
 * Routes tagged log messages from static calls to a list of printers held by one eagerly created
 * singleton, filtered by a level string. init reads the settings from the app's manifest meta-data
 * once and fills the printer list, which setLocalEnabled can change later. The debug, info and
 * warn calls check the level before looping over the printers, while both error calls always loop.
 * Each call catches its own exceptions, so a logging failure is printed rather than thrown to the
 * caller.
 */
package com.sf.sdk.common.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.sf.sdk.log.LocalLogPrinter;
import com.sf.sdk.log.LogPrinter;
import com.sf.sdk.util.PackageUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {

    /**
     * Copy-on-write, so d, i, w and e, which are not synchronized, iterate over a snapshot while
     * setLocalEnabled adds or removes printers.
     */
    private final List logPrinters = new CopyOnWriteArrayList();
    private boolean isInitialized = false;
    /**
     * Compared case-insensitively: DEBUG lets every call through, INFO drops d, and ERROR drops d,
     * i and w; any other value, such as WARN or null, drops only d and i.
     */
    private String level = "DEBUG";
    private boolean enabled = true;
    private boolean localEnabled = true;
    private boolean remoteEnabled = false;
    private int remoteInterval = 1000;
    private String remoteUrl = "";
    public static boolean showHttpLog = false;
    private static Logger instance = new Logger();

    private LocalLogPrinter localLogger;

    private Logger() {
    }

    public static void d(String tag, String msg) {
        try {
            if (!"DEBUG".equalsIgnoreCase(instance.level)) {
                return;
            }
            // An exception from one printer ends the loop, so the printers after it miss that
            // message.
            for (LogPrinter logPrinter : (List<LogPrinter>) instance.logPrinters) {
                logPrinter.debug(tag, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void destroy() {
        try {
            for (LogPrinter logPrinter : (List<LogPrinter>) instance.logPrinters) {
                logPrinter.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void e(String tag, String msg) {
        try {
            for (LogPrinter logPrinter : (List<LogPrinter>) instance.logPrinters) {
                logPrinter.error(tag, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void i(String tag, String msg) {
        try {
            if (!"DEBUG".equalsIgnoreCase(instance.level) && !"INFO".equalsIgnoreCase(instance.level)) {
                return;
            }
            for (LogPrinter logPrinter : (List<LogPrinter>) instance.logPrinters) {
                logPrinter.info(tag, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void init(Context context) {
        try {
            // isInitialized is set only at the end of a successful run, so a disabled logger
            // re-reads its config on every later init.
            if (instance.isInitialized) {
                return;
            }
            instance.parseConfig(context);
            // Clearing here also drops a printer added earlier by setLocalEnabled; it is re-added
            // below only when the parsed localEnabled is true.
            instance.logPrinters.clear();
            if (!instance.enabled) {
                // The list was just cleared, so this message reaches no printer.
                Logger.i("SFSDK", "the log is not enabled.");
                return;
            }

            // 添加日志打印类
            if (instance.localEnabled) {
                instance.logPrinters.add(instance.getLocalLogger());
            }

            instance.isInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only keys present in the meta-data overwrite the field defaults, so with no meta-data the
     * logger stays enabled at DEBUG with local output on.
     */
    private void parseConfig(Context context) {
        try {
            ApplicationInfo applicationInfo = PackageUtils.getApplicationInfo(context.getPackageManager(), context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo == null || applicationInfo.metaData == null) {
                return;
            }
            if (applicationInfo.metaData.containsKey("xlog.enable")) {
                enabled = applicationInfo.metaData.getBoolean("xlog.enable");
            }
            if (applicationInfo.metaData.containsKey("xlog.level")) {
                level = applicationInfo.metaData.getString("xlog.level");
            }
            if (applicationInfo.metaData.containsKey("xlog.local")) {
                localEnabled = applicationInfo.metaData.getBoolean("xlog.local");
            }
            if (applicationInfo.metaData.containsKey("xlog.remote")) {
                remoteEnabled = applicationInfo.metaData.getBoolean("xlog.remote");
            }
            if (applicationInfo.metaData.containsKey("xlog.remote_interval")) {
                remoteInterval = applicationInfo.metaData.getInt("xlog.remote_interval");
            }
            if (applicationInfo.metaData.containsKey("xlog.remote_url")) {
                remoteUrl = applicationInfo.metaData.getString("xlog.remote_url");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called before init, but init's clear and the localEnabled value then decide the
     * outcome; for example, setLocalEnabled(false) followed by init with no xlog.local key leaves
     * no local printer.
     */
    public static synchronized void setLocalEnabled(boolean enabled) {
        instance.localEnabled = enabled;
        if (enabled) {
            LocalLogPrinter localLogger = instance.localLogger;
            // The contains check keeps the single shared printer from being listed twice when
            // local output is enabled repeatedly.
            if (localLogger == null || !instance.logPrinters.contains(localLogger)) {
                instance.logPrinters.add(instance.getLocalLogger());
            }
        } else {
            LocalLogPrinter localLogger = instance.localLogger;
            if (localLogger != null) {
                instance.logPrinters.remove(localLogger);
            }
        }
    }

    public static void w(String tag, String msg) {
        try {
            if ("ERROR".equalsIgnoreCase(instance.level)) {
                return;
            }
            for (LogPrinter logPrinter : (List<LogPrinter>) instance.logPrinters) {
                logPrinter.warn(tag, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates one printer that is reused for every later add and remove; its callers are
     * synchronized, so no second instance is created.
     */
    private LocalLogPrinter getLocalLogger() {
        if (localLogger == null) {
            localLogger = new LocalLogPrinter();
        }
        return localLogger;
    }

    public static void e(String tag, String msg, Throwable throwable) {
        try {
            for (LogPrinter logPrinter : (List<LogPrinter>) instance.logPrinters) {
                logPrinter.error(tag, msg, throwable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
