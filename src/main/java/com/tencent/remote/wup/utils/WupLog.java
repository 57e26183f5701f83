/*
 * Prefixes each message with the app's package name once init has run. It checks
 * WupConfig.debugMode on every call, so changing the flag takes effect at once.
 */
package com.tencent.remote.wup.utils;

import android.content.Context;
import android.util.Log;

/**
 * Logs over android.util.Log. Only errors are logged while debug mode is off.
 */
public final class WupLog {
    /** Names the app that logs, set by init. */
    private static String prefix = "";

    private WupLog() {
    }

    public static void init(Context context) {
        if (context != null) {
            // Before init, or after init with a null context, the prefix stays empty.
            prefix = "[" + context.getPackageName() + "] ";
        }
    }

    public static void debug(String tag, String msg) {
        if (WupConfig.debugMode) {
            Log.d(tag, prefix + msg);
        }
    }

    public static void debug(String tag, Throwable throwable) {
        if (WupConfig.debugMode) {
            // The prefix becomes the message text, and the throwable's stack trace follows it.
            Log.d(tag, prefix, throwable);
        }
    }

    public static void info(String tag, String msg) {
        if (WupConfig.debugMode) {
            Log.i(tag, prefix + msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (WupConfig.debugMode) {
            Log.w(tag, prefix + msg);
        }
    }

    public static void error(String tag, Throwable throwable) {
        Log.e(tag, prefix, throwable);
    }
}
