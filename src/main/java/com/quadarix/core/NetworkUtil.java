/*
 * Reports whether the device has a usable network connection, gated by a process-wide download
 * switch that setAllowedToDownload sets. isOnline checks the switch first and falls back to the
 * application context when none is given. It then asks ConnectivityManager about the active
 * network; an exception is logged and treated as offline.
 */
package com.quadarix.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

class NetworkUtil {

    final static String TAG = "w4"; //$NON-NLS-1$

    /**
     * Defaults to true; when false, isOnline reports offline without querying the system.
     */
    private static boolean allowedToDownload = true;

    static boolean isOnline(Context context) {
        if(! allowedToDownload) {
            MPDebugLog.LogD(TAG, "\nisOnline(): online check invoked but denied because QuadaRix.sIsAllowedToDownloadData is set to FALSE\n");
            return false;
        }

        try {
            // A null context is replaced by the application context; if that is also null, the
            // method returns false.
            if (context == null)
                context = QuadaRix.getApplicationContext();
            if(context != null){

                boolean result = false;

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // On API 23 and later the active network's capabilities decide; older releases use
                // the active NetworkInfo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network network = connectivityManager.getActiveNetwork();
                    if (network == null) {
                        return false;
                    }
                    NetworkCapabilities nwc = connectivityManager.getNetworkCapabilities(network);
                    if (nwc == null) {
                        return false;
                    }
                    // Only Wi-Fi, cellular, Ethernet or Bluetooth transports count, so a network
                    // with none of these reports offline.
                    result = nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            nwc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            nwc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                            nwc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
                } else {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info == null) {
                        return false;
                    }
                    // Before API 23, any connected active network counts as online, whatever its
                    // type.
                    if (!info.isConnected()) {
                        return false;
                    }
                    result = true;
                }
                return result;
            }
        }
        catch(Exception e){
            MPDebugLog.LogE(TAG, "Failed network availability checking!"); //$NON-NLS-1$
        }


        // This is also reached when no context is available or an exception was caught.
        return false;
    }
    static void setAllowedToDownload(boolean allowed){
        allowedToDownload = allowed;
    }
    static boolean isAllowedToDownload(){
        return allowedToDownload;
    }
}
