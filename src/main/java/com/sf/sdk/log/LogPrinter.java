/*
 * Each call writes one message at its level; destroy releases whatever the printer holds open.
 */
package com.sf.sdk.log;

/**
 * One output of Logger; Logger applies the level gate before calling it.
 */
public interface LogPrinter {

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);

    void error(String tag, String msg, Throwable throwable);

    void destroy();
}
