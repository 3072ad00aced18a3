/*
 * Reports whether the device has an active network that is connected.
 */
package com.it.vipguardapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.Nullable;

/**
 * Provides various utility methods for network operations.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * A null context, a missing ConnectivityManager or no active network each give false. A
     * network that is still connecting also gives false.
     */
    public static boolean isNetworkAvailable(@Nullable Context context) {
        if (context == null)
            return false;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;

        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
