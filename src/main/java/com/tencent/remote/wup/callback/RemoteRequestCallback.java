package com.tencent.remote.wup.callback;

/**
 * A caller's handle carried with a request.
 */
public interface RemoteRequestCallback {
}
