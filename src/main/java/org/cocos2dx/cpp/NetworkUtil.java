/*
 * Reports which kind of network, if any, the device is currently connected to.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = -1;

    // The type of the connected network (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, ...), or TYPE_NOT_CONNECTED.
    public static int getConnectivityState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A network that exists but is not connected, such as one still connecting, also gives
        // TYPE_NOT_CONNECTED.
        return network != null && network.isConnected() ? network.getType() : TYPE_NOT_CONNECTED;
    }
}
