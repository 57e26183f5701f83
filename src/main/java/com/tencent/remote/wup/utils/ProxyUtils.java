package com.tencent.remote.wup.utils;

import android.content.Context;
import android.net.NetworkInfo;

public final class ProxyUtils {
    private ProxyUtils() {
    }

    /** "host:port" becomes "http://host:port"; an empty entry gives null. */
    public static String formatProxyUrl(String entry) {
        if (entry == null || StringUtils.isEmpty(entry.trim())) {
            return null;
        }
        return "http://" + entry.trim();
    }

    /** Proxies are used, and so switched on errors, while a network is connected. */
    public static boolean isProxyEnabled(Context context) {
        NetworkInfo info = NetUtils.getActiveNetworkInfo(context);
        // Reads the live network, not NetUtils' cached state, so the two can differ until init
        // runs.
        return info != null && info.isConnected();
    }
}
