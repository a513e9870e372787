/*
 * Runs Host as a JUnit test, prints each failure's stack trace after a "[start] failed:" prefix,
 * and exits with status 0 only when the whole run succeeded, otherwise 1.
 */
package com.pelvozo.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start: runs the app under Robolectric as the launcher would and reads commands from standard input
 * (see {@link Host}). Robolectric only runs inside a JUnit runner, so the host is run as one.
 */
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(f -> System.out.println("[start] failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
