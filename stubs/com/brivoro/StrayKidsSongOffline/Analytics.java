package com.brivoro.StrayKidsSongOffline;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this code: it only writes each event
 * to the log, under the tag "Analytics".
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " " + action + (label != null ? " " + label : ""));
    }
}
