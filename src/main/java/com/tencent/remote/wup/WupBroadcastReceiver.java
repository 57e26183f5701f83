/*
 * Forwards system broadcasts to the manager. A connectivity change re-reads the network state and
 * calls onConnectivityChanged with the types before and after, and screen on/off sets the
 * manager's screenOn flag, which gates that handling.
 */
package com.tencent.remote.wup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.remote.wup.utils.NetUtils;
import com.tencent.remote.wup.utils.WupLog;

class WupBroadcastReceiver extends BroadcastReceiver {
    final QubeWupBaseManager manager;

    WupBroadcastReceiver(QubeWupBaseManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = "";

        if (intent != null)
            action = intent.getAction();

        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            // Read before NetUtils.init refreshes the state, so the two reads give the previous
            // and current types. Exceptions from the manager are logged and do not leave
            // onReceive.
            int oldNetType = NetUtils.getNetType();

            NetUtils.init(manager.context);

            int newNetType = NetUtils.getNetType();

            try {
                manager.onConnectivityChanged(newNetType, oldNetType);
            } catch (Exception e) {
                WupLog.error("QubeWupBaseManager", e);
            }
        } else if ("android.intent.action.SCREEN_ON".equals(action)) {
            manager.screenOn = true;
        } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
            manager.screenOn = false;
        }
    }
}
