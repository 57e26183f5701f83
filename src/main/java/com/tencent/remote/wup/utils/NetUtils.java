/*
 * Caches the active network's type and proxy-list APN index in static fields that change only
 * inside init, so the getters return what init last saw until it runs again. WupInfoStore keys its
 * proxy lists by getApnIndex. getActiveNetworkInfo and getWifiBssid, by contrast, query the system
 * services on each call.
 */
package com.tencent.remote.wup.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The current network, as last read by init.
 */
public final class NetUtils {
    public static final int NET_NONE = 0;
    public static final int NET_MOBILE = 1;
    public static final int NET_WIFI = 4;

    /** Indexes of the per-APN proxy lists. */
    public static final int APN_WIFI = 0;
    public static final int APN_MOBILE = 1;

    private static int netType = NET_NONE;
    /**
     * Stays -1 until init sees a connected network; WupInfoStore.putList ignores negative indexes.
     */
    private static int apnIndex = -1;

    private NetUtils() {
    }

    public static synchronized void init(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A null or not-connected network resets both fields.
        if (info == null || !info.isConnected()) {
            netType = NET_NONE;
            apnIndex = -1;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = NET_WIFI;
            apnIndex = APN_WIFI;
        } else {
            // Every connected type other than Wi-Fi is treated as mobile.
            netType = NET_MOBILE;
            apnIndex = APN_MOBILE;
        }
    }

    static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static synchronized int getNetType() {
        return netType;
    }

    public static synchronized boolean isNetAvailable() {
        return netType != NET_NONE;
    }

    /** The proxy-list index of the current APN; negative with no network. */
    public static synchronized int getApnIndex() {
        return apnIndex;
    }

    public static String getWifiBssid(Context context) {
        // Null when the Wi-Fi service or its connection info is missing.
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }
}
