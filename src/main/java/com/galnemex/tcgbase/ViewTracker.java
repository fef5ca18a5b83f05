package com.galnemex.tcgbase;

import android.content.Context;
import android.os.SystemClock;

import java.util.Locale;

/**
 * Measures the time spent on each page: flush() closes the running span, writes it to ErrorLog
 * and opens the next one; stop() closes the last span when the activity stops.
 */
public class ViewTracker {
    private boolean tracking = false;
    private long spanStart = 0;

    public ViewTracker(Context context) {
    }

    public void flush() {
        close();
        tracking = true;
        spanStart = SystemClock.elapsedRealtime();
    }

    public void stop() {
        close();
        tracking = false;
    }

    private void close() {
        if (tracking) {
            ErrorLog.getInstance().log(String.format(Locale.US, "View time: %d ms", SystemClock.elapsedRealtime() - spanStart));
        }
    }
}
