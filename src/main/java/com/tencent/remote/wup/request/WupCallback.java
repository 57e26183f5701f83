/*
 * Called by WupRequestTask.run: onTimeoutStart comes first, then at most one of error or success.
 */
package com.tencent.remote.wup.request;

/**
 * How a WupRequestTask reports its progress.
 */
public interface WupCallback {
    void onTimeoutStart(boolean isSync, WupRequestData data);

    void onRequestError(boolean isSync, WupRequestData data, int errorCode, String description);

    void onRequestSuccess(boolean isSync, WupRequestData data, byte[] response);
}
