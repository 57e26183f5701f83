package com.tencent.remote.wup;

import OPT.UserInfo;

/**
 * What a caller of QubeWupBaseManager hears: replies, errors and the guid, and what it supplies
 * for the login command.
 */
public interface WupListener {
    void onRequestError(int modelType, int reqId, int operType, Object extra, Object extra2, String servantName, int errorCode, String description);

    /**
     * The data is the reply packet's bytes, readable with d.decode.
     */
    void onRequestData(int modelType, int reqId, int operType, Object extra, Object extra2, String servantName, byte[] data);

    void onGuid(byte[] guid);

    /**
     * Supplies the UserInfo put in the getGuid packet.
     */
    UserInfo getUserInfo();
}
