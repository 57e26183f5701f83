package com.tencent.remote.wup;

/**
 * The server environment; type 1 is the test environment.
 */
class WupEnv {
    /**
     * Starts at 0, so a new WupEnv is not the test environment.
     */
    int envType;
}
