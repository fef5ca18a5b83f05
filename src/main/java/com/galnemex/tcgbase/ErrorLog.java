package com.galnemex.tcgbase;

import android.content.Context;
import android.util.Log;

/**
 * Process-wide singleton that records app events and reported problems in the Android log under
 * the "ErrorLog" tag.
 */
public final class ErrorLog {
    public enum Event {
        VIEW_SET,
        VIEW_CARD,
        SEARCH,
        VIEW_WISHLIST,
        VIEW_MYCARDS,
        SHARE
    }

    private static final String TAG = "ErrorLog";
    private static final ErrorLog instance = new ErrorLog();

    private ErrorLog() {
    }

    public static ErrorLog getInstance() {
        return instance;
    }

    /**
     * attach, bind and release only mark the owner's loading phase in the log.
     */
    public void attach(Context context) {
        Log.d(TAG, "attach " + context.getClass().getSimpleName());
    }

    public void bind(Context context) {
        Log.d(TAG, "bind " + context.getClass().getSimpleName());
    }

    public void release(Context context) {
        Log.d(TAG, "release " + context.getClass().getSimpleName());
    }

    public void log(Event event) {
        Log.i(TAG, event.name());
    }

    public void log(Event event, String detail) {
        Log.i(TAG, event.name() + ": " + detail);
    }

    public void log(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public void report(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
