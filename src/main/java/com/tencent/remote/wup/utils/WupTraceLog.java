package com.tencent.remote.wup.utils;

/**
 * Traces the request flow through WupLog's debug output, so debug mode turns it on.
 */
public final class WupTraceLog {
    private WupTraceLog() {
    }

    /**
     * The level only appears in the text; it filters nothing.
     */
    public static void trace(int level, String tag, String msg) {
        WupLog.debug(tag, "trace(" + level + ") " + msg);
    }

    public static void trace(String tag, String msg) {
        WupLog.debug(tag, "trace " + msg);
    }
}
