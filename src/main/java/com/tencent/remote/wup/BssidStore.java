package com.tencent.remote.wup;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Wi-Fi BSSID and the time of the last IP-list fetch.
 */
final class BssidStore {
    private static final String KEY_BSSID = "bssid";
    private static final String KEY_CHECK_TIME = "checkTime";

    private BssidStore() {
    }

    /**
     * Both values share one preferences file; every write uses apply, so it reaches disk
     * asynchronously.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("wup_bssid", Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string, never null, when no BSSID was saved.
     */
    static String getLastBssid(Context context) {
        return prefs(context).getString(KEY_BSSID, "");
    }

    static void saveBssid(Context context, String bssid) {
        prefs(context).edit().putString(KEY_BSSID, bssid).apply();
    }

    /**
     * Kept under its own key, so reset leaves it untouched.
     */
    static void saveLastCheckTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_CHECK_TIME, time).apply();
    }

    /** 0 when no fetch was recorded. */
    static long getLastCheckTime(Context context) {
        return prefs(context).getLong(KEY_CHECK_TIME, 0L);
    }

    /**
     * Forgets the BSSID, so a fetch that fails on Wi-Fi is tried again. The check time stays for
     * the 30-minute cache; a failed fetch does not renew it.
     */
    static void reset(Context context) {
        prefs(context).edit().remove(KEY_BSSID).apply();
    }
}
