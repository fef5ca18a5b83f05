package com.galnemex.tcgbase;

import android.os.SystemClock;
import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Static logging helpers under the "TCGBase" tag: soft checks that log instead of throwing,
 * formatted messages, exceptions and one simple timer (start, marks, stop).
 */
public final class Debug {
    private static final String TAG = "TCGBase";

    private static String timerName = null;
    private static long startTime = 0;
    private static long markTime = 0;

    private Debug() {
    }

    /**
     * A false condition is logged as an error; execution always goes on.
     */
    public static void check(boolean cond, String fmt, Object... args) {
        if (!cond) {
            Log.e(TAG, "Check failed: " + format(fmt, args));
        }
    }

    public static void log(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void log(Throwable t) {
        Log.e(TAG, String.valueOf(t));
    }

    /**
     * Like log(Throwable), but with the stack trace.
     */
    public static void logException(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static synchronized void start(String name) {
        timerName = name;
        startTime = SystemClock.elapsedRealtime();
        markTime = startTime;
    }

    /**
     * Logs the time since start or the previous mark.
     */
    public static synchronized void mark(String name) {
        long now = SystemClock.elapsedRealtime();
        Log.d(TAG, String.format("%s: %s %d ms", timerName, name, now - markTime));
        markTime = now;
    }

    public static synchronized void stop() {
        Log.d(TAG, String.format("%s: total %d ms", timerName, SystemClock.elapsedRealtime() - startTime));
        timerName = null;
    }

    /**
     * Without arguments the text is used as is, so a stray '%' cannot break it; a bad format
     * falls back to the raw text.
     */
    private static String format(String fmt, Object... args) {
        if (fmt == null || args == null || args.length == 0) {
            return String.valueOf(fmt);
        }

        try {
            return String.format(fmt, args);
        }
        catch (IllegalFormatException e) {
            return fmt;
        }
    }
}
