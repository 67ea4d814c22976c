/*
 * Holds one static Context for the whole process and queries ConnectivityManager through it on
 * each call; isAvailable needs setContext to have run first, as context starts null.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context in onCreate.
 */
public class NetworkChecker {

    private static Context context;

    static void setContext(Context context) {
        NetworkChecker.context = context;
    }

    /**
     * @return true while the active network is connected
     */
    public static boolean isAvailable() {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, as in airplane mode, the info is null and the answer is false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
