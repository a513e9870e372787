/*
 * Finds the current process name and caches it in a static field once a source gives a non-empty
 * answer. getProcessName tries three sources in order: Application.getProcessName on API 28 and
 * later, a reflective call into ActivityThread, and then a scan of ActivityManager's running
 * processes for this pid. isMainProcess compares the result with the package name, because the
 * default process is named after the package.
 */
package com.sf.sdk.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.List;

public class ProcessUtils {

    /**
     * Empty means not yet known. If every source returns empty, the value stays empty and all the
     * lookups run again on the next call.
     */
    private static String cachedProcessName = "";


    public static String getProcessName(Context context) {
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }

        cachedProcessName = getProcessNameApi28();
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }

        cachedProcessName = getProcessNameViaReflection();
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }

        cachedProcessName = getProcessNameFromActivityManager(context);
        return cachedProcessName;
    }

    public static boolean isMainProcess(Context context) {
        // A null context counts as the main process, but a name that cannot be found counts as not
        // main.
        if (context == null) return true;
        String pkName = context.getPackageName();
        String processName = getProcessName(context.getApplicationContext());
        if (TextUtils.isEmpty(processName)) {
            return false;
        }
        return TextUtils.equals(pkName, processName);
    }


    private static String getProcessNameApi28() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return "";
    }


    private static String getProcessNameFromActivityManager(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                    activityManager.getRunningAppProcesses();
            if (runningAppProcesses != null && !runningAppProcesses.isEmpty()) {
                for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                    // Returns the name of the first entry whose pid matches. If the list leaves
                    // out this process, the result is empty.
                    if (appProcess.pid == pid) {
                        return appProcess.processName;
                    }
                }
            }
        }
        return "";
    }


    private static String getProcessNameViaReflection() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> clazz = Class.forName("android.app.ActivityThread", false, Application.class.getClassLoader());
            Method method = clazz.getDeclaredMethod("currentProcessName", new Class[0]);
            method.setAccessible(true);
            Object result = method.invoke(null, new Object[0]);
            if (result instanceof String) {
                return (String) result;
            }
        } catch (Throwable e) {

            e.printStackTrace();
        }
        return "";
    }


}
