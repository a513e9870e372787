/*
 * Writes each message twice: to logcat at once, then as a timestamped "time L/tag: msg" line
 * appended to a file. The file is opened lazily on the first print after ApplicationHolder holds
 * an application. print and destroy share the instance lock, so lines never interleave and a close
 * never races a write.
 */
package com.sf.sdk.log;

import android.app.Application;
import android.util.Log;

import com.sf.sdk.app.ApplicationHolder;
import com.sf.sdk.util.DateUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Prints to logcat and appends each line to the local file sf_sdk.log in the app's files folder.
 * Lines logged before the application is set reach logcat only.
 */
public class LocalLogPrinter implements LogPrinter {

    public static final String FILE_NAME = "sf_sdk.log";
    private Writer writer;

    @Override
    public void debug(String tag, String msg) {
        print(Log.DEBUG, "D", tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        print(Log.INFO, "I", tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        print(Log.WARN, "W", tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        print(Log.ERROR, "E", tag, msg);
    }

    @Override
    public void error(String tag, String msg, Throwable throwable) {
        // The stack trace follows a newline in the same message, so logcat and the file both show
        // it under one tag.
        print(Log.ERROR, "E", tag, msg + '\n' + Log.getStackTraceString(throwable));
    }

    @Override
    public synchronized void destroy() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared even when close failed, so the next print reopens the file in append mode.
        writer = null;
    }

    private synchronized void print(int priority, String level, String tag, String msg) {
        // String.valueOf keeps a null msg from reaching Log.println.
        Log.println(priority, tag, String.valueOf(msg));
        try {
            Application app = ApplicationHolder.getApplication();
            if (writer == null && app != null) {
                writer = new FileWriter(new File(app.getFilesDir(), FILE_NAME), true);
            }
            if (writer != null) {
                writer.write(DateUtils.formatDate("yyyy-MM-dd HH:mm:ss.SSS", System.currentTimeMillis())
                        + " " + level + "/" + tag + ": " + msg + "\n");
                // Flushed per line so the text reaches the file even if the process dies before
                // destroy.
                writer.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
