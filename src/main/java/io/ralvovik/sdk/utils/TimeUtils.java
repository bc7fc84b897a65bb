/*
 * Formatting helpers for a duration as a minute and second timer, and for the current date.
 */
package io.ralvovik.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * Formats milliseconds as "mm:ss", e.g. 75000 gives "01:15".
     */
    public static String durationToMinuteSecondTimer(long millis) {
        // Integer division drops partial seconds, so 59999 ms gives "00:59". Minutes are not
        // carried into hours, so 3600000 ms gives "60:00".
        long totalSeconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Today's date in a readable form, e.g. "Mon, 14 Mar 2016".
     */
    public static String getCurrentDateinString() {
        // A new formatter is made on each call, since SimpleDateFormat instances are not
        // thread-safe; day and month names follow the device locale.
        return new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(new Date());
    }
}
