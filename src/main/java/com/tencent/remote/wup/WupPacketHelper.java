package com.tencent.remote.wup;

import OPT.UserInfo;

import com.qq.jce.wup.d;
import com.qq.taf.jce.JceStruct;
import com.tencent.remote.wup.utils.WupLog;

import java.util.ArrayList;

/**
 * Builds the manager's own commands and reads their replies.
 */
final class WupPacketHelper {
    /**
     * The APN table, indexed as NetUtils.getApnIndex() (APN_WIFI, APN_MOBILE): each APN's name
     * and its number in the protocol (eApnType, sent as the proxy type).
     */
    private static final String[] APN_NAMES = {"wifi", "mobile"};
    /**
     * Same length and order as APN_NAMES: index 1 (APN_MOBILE) is "mobile" with protocol number 2.
     */
    private static final int[] APN_TYPES = {1, 2};

    private WupPacketHelper() {
    }

    static d buildGuidPacket(UserInfo userInfo) {
        d packet = new d();
        packet.setServantName("login");
        packet.setFuncName("getGuid");
        packet.put("stUserInfo", userInfo);
        return packet;
    }

    static d buildIpListPacket(byte[] guid, ArrayList<Integer> ipTypes, String apnName, int proxyType, boolean onlyMobile) {
        d packet = new d();
        packet.setServantName("iplist");
        packet.setFuncName("getIPList");
        packet.put("guid", guid);
        packet.put("ipTypes", ipTypes);
        packet.put("apnName", apnName);
        packet.put("apnType", proxyType);
        packet.put("onlyMobile", onlyMobile);
        return packet;
    }

    /** The named struct of a reply packet, or null when the bytes or the value do not fit. */
    static JceStruct decodeStruct(byte[] bytes, String name) {
        try {
            // Malformed bytes throw inside decode; the catch logs them in debug mode only.
            Object value = d.decode(bytes).get(name);
            return value instanceof JceStruct ? (JceStruct) value : null;
        } catch (Exception e) {
            WupLog.debug("WupPacketHelper", e);
            return null;
        }
    }

    static String getApnName(int apn) {
        // Also covers -1, the index when no network is up.
        return apn >= 0 && apn < APN_NAMES.length ? APN_NAMES[apn] : "unknown";
    }

    static int getApnProxyType(int apn) {
        // 0 matches no entry of APN_TYPES, so convertApnType maps it back to -1.
        return apn >= 0 && apn < APN_TYPES.length ? APN_TYPES[apn] : 0;
    }

    /** The proxy-list index of a protocol APN number; -1 for an unknown one. */
    static int convertApnType(int eApnType) {
        // For example 2 gives 1 (APN_MOBILE); an unknown number gives -1, which putList ignores.
        for (int i = 0; i < APN_TYPES.length; i++) {
            if (APN_TYPES[i] == eApnType) {
                return i;
            }
        }
        return -1;
    }
}
