/*
 * Global static switches for test mode and the debug logging WupLog checks.
 */
package com.tencent.remote.wup.utils;

public final class WupConfig {
    public static boolean defaultTestMode = false;
    public static boolean debugMode = false;

    private WupConfig() {
    }
}
