package com.tencent.remote.wup.request;

import com.tencent.remote.wup.callback.RemoteRequestCallback;

/**
 * One request: what is sent, and what is handed back to the caller with its result.
 */
public class WupRequestData {
    /**
     * Key in WupRequestPool; a second task under the same id replaces the first there.
     */
    public int reqId;
    public int modelType;
    public int operType;
    public String servantName;
    /**
     * Written to the connection as the whole POST body.
     */
    public byte[] packetBytes;
    public byte[] guid;
    /** Extra milliseconds allowed beyond the default 2 s before the request times out. */
    public long timeout;
    public boolean sending;
    public RemoteRequestCallback callback;
    public Object extra;

    public Object getExtra() {
        return extra;
    }
}
