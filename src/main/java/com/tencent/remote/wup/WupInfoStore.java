package com.tencent.remote.wup;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.remote.wup.utils.StringUtils;
import com.tencent.remote.wup.utils.WupFileUtils;
import com.tencent.remote.wup.utils.WupLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

/**
 * The guid, the fail count and the proxy lists of each APN (keyed by NetUtils.getApnIndex()),
 * kept in WupFileUtils.getUserInfoFile. A copy of the guid is cached in SharedPreferences.
 */
final class WupInfoStore {
    private static final String PREFS = "wup_info";
    private static final String KEY_GUID = "guid";

    private byte[] guid = new byte[0];
    private int failCount = 0;
    private HashMap<Integer, ArrayList<String>> proxyLists = new HashMap<>();
    private HashMap<Integer, ArrayList<String>> backupLists = new HashMap<>();

    /** Reads the file; with no guid in it, the cached guid is taken. */
    @SuppressWarnings("unchecked")
    synchronized boolean load(Context context) {
        File file = WupFileUtils.getUserInfoFile(context);
        if (file == null) {
            return false;
        }
        // True only when the whole file was read; a guid taken from the cache alone still gives
        // false.
        boolean loaded = false;
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // Read order must match saveToFile exactly: guid, fail count, proxy lists, backup
                // lists.
                guid = (byte[]) in.readObject();
                failCount = in.readInt();
                proxyLists = (HashMap<Integer, ArrayList<String>>) in.readObject();
                backupLists = (HashMap<Integer, ArrayList<String>>) in.readObject();
                loaded = true;
            } catch (Exception e) {
                // If a later read fails, the fields already read keep their new values.
                WupLog.error("WupInfoStore", e);
            }
        }
        // Also covers a missing or unreadable file. saveGuid updates this cache at once, while the
        // file changes only on saveToFile.
        if (guid.length == 0) {
            guid = Base64.getDecoder().decode(prefs(context).getString(KEY_GUID, ""));
        }
        return loaded;
    }

    synchronized boolean saveToFile(Context context) {
        File file = WupFileUtils.getUserInfoFile(context);
        if (file == null) {
            return false;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(guid);
            out.writeInt(failCount);
            out.writeObject(proxyLists);
            out.writeObject(backupLists);
            return true;
        } catch (Exception e) {
            WupLog.error("WupInfoStore", e);
            return false;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Empty when there is no guid. */
    synchronized byte[] getGuidBytes() {
        // This is the stored array itself, so a caller that changes it changes the store.
        return guid;
    }

    synchronized String getGuidString() {
        return StringUtils.toHexString(guid);
    }

    /** A guid is valid when it is not empty and not all zeros. */
    static boolean isGuidValid(String guidHex) {
        // For example "0000" is invalid and "00ab" is valid.
        return !StringUtils.isEmpty(guidHex) && !guidHex.matches("0+");
    }

    synchronized void saveGuid(byte[] newGuid, Context context) {
        // The clone keeps later changes to the caller's array out of the store.
        guid = newGuid.clone();
        cacheGuid(guid, context);
    }

    void cacheGuid(byte[] guidBytes, Context context) {
        // Without a context only the in-memory guid changes.
        if (context != null) {
            prefs(context).edit().putString(KEY_GUID, Base64.getEncoder().encodeToString(guidBytes)).apply();
        }
    }

    synchronized void clear() {
        // Memory only: the file and the cached guid stay until saveToFile or saveGuid runs.
        guid = new byte[0];
        failCount = 0;
        proxyLists.clear();
        backupLists.clear();
    }

    synchronized int getFailCount() {
        return failCount;
    }

    /** Replaces the primary list of the APN. */
    synchronized void addIpList(int apn, List<String> list) {
        putList(proxyLists, apn, list);
    }

    synchronized void setBackupIpList(int apn, List<String> list) {
        putList(backupLists, apn, list);
    }

    private static void putList(HashMap<Integer, ArrayList<String>> lists, int apn, List<String> list) {
        // A negative APN or a null list is ignored and leaves the old list; otherwise the list is
        // copied.
        if (apn >= 0 && list != null) {
            lists.put(apn, new ArrayList<>(list));
        }
    }

    /** The live primary list of the APN; null for a negative or unknown one. */
    synchronized List<String> getProxyList(int apn) {
        return proxyLists.get(apn);
    }
}
