/*
 * Reports whether a network connection is up by asking the connectivity service, through the
 * application context saved by init, for its active network.
 */
package com.brivoro.StrayKidsSongOffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The application hands it its context at
 * start; until then no network is reported.
 */
public class NetworkChecker {
    private static Context context;

    static void init(final Context context) {
        // Only the application context is kept, so a passed activity or service is not held in the
        // static field.
        NetworkChecker.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
