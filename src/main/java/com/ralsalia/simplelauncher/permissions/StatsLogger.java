package com.ralsalia.simplelauncher.permissions;

import android.os.Bundle;
import android.util.Log;

/**
 * Usage events of the launcher. They are written to the log; no analytics service is attached.
 */
public class StatsLogger {

    private static final String TAG = "StatsLogger";

    public static void logEvent(String event) {
        Log.d(TAG, event);
    }

    public static void logEventWithParams(String event, Bundle params) {
        Log.d(TAG, event + " " + params);
    }

    /**
     * The event name for a workspace screen, or null for an id that names no screen.
     */
    public static String getScreenLogName(long screenId) {
        return screenId < 0 ? null : "sl_screen_" + screenId;
    }
}
