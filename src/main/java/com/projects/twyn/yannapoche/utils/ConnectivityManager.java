/*
 * Asks the platform connectivity service for the active network and reports true only when one
 * exists and is connected.
 */
package com.projects.twyn.yannapoche.utils;

import android.content.Context;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectivityManager {

    public static boolean checkInternetConnection(Context context) {
        // The platform class is fully qualified because this class has the same simple name.
        android.net.ConnectivityManager manager =
                (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both count as offline.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
