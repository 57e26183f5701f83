package com.tencent.remote.wup.utils;

import android.content.Context;

import java.io.File;

public final class WupFileUtils {
    private WupFileUtils() {
    }

    /** The file that keeps the guid and the proxy lists; null without a context. */
    public static File getUserInfoFile(Context context) {
        if (context == null) {
            return null;
        }
        // One fixed name in app-private storage, shared by every WupInfoStore.
        return new File(context.getFilesDir(), "wup_user_info.dat");
    }
}
