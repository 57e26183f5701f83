package com.tencent.remote.wup.request;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs one request's packet to a proxy address and reports to the callback: HTTP 200 gives the
 * reply bytes, an I/O failure error -3 and another response code error -5.
 */
public class WupRequestTask implements Runnable {
    private final WupRequestData data;
    private final WupCallback callback;
    private final String proxyAddress;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    public WupRequestTask(Context context, WupRequestData data, WupCallback callback, String proxyAddress) {
        this.data = data;
        this.callback = callback;
        this.proxyAddress = proxyAddress;
    }

    @Override
    public void run() {
        // Reported before any network work starts.
        callback.onTimeoutStart(isSync(), data);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(proxyAddress).openConnection();
            // Set before the cancelled check: a cancel either sees this connection and disconnects
            // it, or sets the flag read next.
            connection = conn;
            if (cancelled) {
                // Nothing has been sent yet and no result is reported; the finally still
                // disconnects.
                return;
            }
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data.packetBytes);
            }
            // Sends the request if not yet done; any code but 200 is error -5, e.g. "http response
            // code 502".
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                try (InputStream in = conn.getInputStream()) {
                    // The whole body is held in memory.
                    callback.onRequestSuccess(isSync(), data, in.readAllBytes());
                }
            } else {
                callback.onRequestError(isSync(), data, -5, "http response code " + code);
            }
        } catch (IOException e) {
            // Only I/O failures are caught; any other exception leaves run without a result
            // callback.
            callback.onRequestError(isSync(), data, -3, String.valueOf(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Closes the connection, so a request that waits for its reply ends. */
    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /** Tasks always run on the pool's threads. */
    public boolean isSync() {
        return false;
    }

    public WupRequestData getRequestData() {
        return data;
    }
}
