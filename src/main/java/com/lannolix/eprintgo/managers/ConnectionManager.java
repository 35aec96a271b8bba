/*
 * Answers whether a network is available by reading the system ConnectivityManager through the
 * Application singleton, so it needs no Context but works only once the Application exists.
 */
package com.lannolix.eprintgo.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lannolix.eprintgo.application.EPrintGoApplication;

public final class ConnectionManager {
    private ConnectionManager() {
    }

    /**
     * Whether the application's active network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) EPrintGoApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as no connection, as does a missing active network.
        if (manager == null) {
            return false;
        }
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
