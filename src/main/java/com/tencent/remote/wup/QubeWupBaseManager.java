/*
 * Runs WUP requests over a pool of request tasks. Each request gets an id and a proxy address, is
 * queued, and its callbacks go either to internal handling of GUID login (operation 1000) and
 * proxy IP list (operation 1001) replies under model type 1000, or to the listener. startup must
 * come first: it keeps the context, loads the stored info, starts the timeout HandlerThread,
 * registers the connectivity and screen receiver, and asks for a GUID if the stored one is
 * invalid. A timeout is a delayed arg1 121 message keyed by request id; if the pool still holds
 * the request, a second thread posts arg1 122 a second later, which reports error -4. Repeated
 * response-code errors move proxyIndex along the per-APN proxy list, and accepted connectivity
 * changes refetch that list when it is stale, empty or the Wi-Fi BSSID changed.
 */
package com.tencent.remote.wup;

import OPT.IPListRsp;
import OPT.JoinIPInfo;
import OPT.LoginRsp;
import OPT.UserInfo;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.qq.jce.wup.d;
import com.qq.taf.jce.JceStruct;
import com.tencent.remote.wup.callback.RemoteRequestCallback;
import com.tencent.remote.wup.request.WupCallback;
import com.tencent.remote.wup.request.WupRequestData;
import com.tencent.remote.wup.request.WupRequestPool;
import com.tencent.remote.wup.request.WupRequestTask;
import com.tencent.remote.wup.utils.NetUtils;
import com.tencent.remote.wup.utils.ProxyUtils;
import com.tencent.remote.wup.utils.StringUtils;
import com.tencent.remote.wup.utils.WupConfig;
import com.tencent.remote.wup.utils.WupFileUtils;
import com.tencent.remote.wup.utils.WupLog;
import com.tencent.remote.wup.utils.WupTraceLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class QubeWupBaseManager implements Handler.Callback, WupCallback {
    /**
     * Static counter for failed-send ids, shared by all instances; it starts at -1, so the first
     * failure returns -2. A negative id always means nothing was queued.
     */
    protected static int cancelSeq;
    /**
     * Pre-incremented before use, so the first queued request gets id 101; queued ids are always
     * positive.
     */
    protected static int requestSeq = 100;
    /**
     * Created lazily by getWupEnv; an envType of 1 sends every request to the test proxy.
     */
    private static WupEnv sharedEnv;
    private static boolean testMode = WupConfig.defaultTestMode;
    private static String testProxyUrl = "http://203.0.113.10:55555";
    private static String fallbackAddress = "203.0.113.20:18002";

    Context context;
    private Handler timeoutHandler;
    private WupBroadcastReceiver connectivityReceiver;

    WupListener listener;
    protected WupRequestPool requestPool = null;

    /**
     * Position in the current APN's proxy list where getProxyAddress starts its search; writes go
     * through indexLock.
     */
    protected int proxyIndex = 0;
    /**
     * Monitor guarding proxyIndex and errorCount, the counters for requests reported as not sync.
     */
    private final Integer indexLock = 0;
    private Integer errorCount = 0;
    /**
     * proxyFailIndex and consecutiveErrors are the counterparts for sync requests and are guarded
     * by errorLock.
     */
    protected int proxyFailIndex = 0;
    private int consecutiveErrors = 0;
    private byte[] errorLock = new byte[0];
    /**
     * The timeout thread receives arg1 121 messages, and the callback thread receives the arg1 122
     * follow-ups; both handlers use this object as their callback.
     */
    private HandlerThread timeoutThread = null;
    private Handler timeoutCallbackHandler = null;
    private HandlerThread timeoutCallbackThread = null;
    /**
     * Holds the GUID, the per-APN proxy and backup lists and the fail count, and is persisted to
     * file through saveToFile.
     */
    private WupInfoStore wupInfoStore = new WupInfoStore();

    /**
     * Set while a GUID or IP-list request is in flight and cleared on its reply or error, so each
     * type has at most one request in flight at a time.
     */
    private boolean guidRequesting = false;
    private boolean ipRequesting = false;
    /**
     * When false, requestGuid returns 0 without sending; startup always sets it back to true.
     */
    private boolean guidManaged = true;
    /**
     * Written by the broadcast receiver; while false, connectivity changes are ignored.
     */
    boolean screenOn = true;
    /**
     * Time of the last accepted network change, used by the 2-second debounce in
     * isNetStateChangeOk.
     */
    private long lastNetChangeTime = System.currentTimeMillis();

    static {
        cancelSeq = -1;
    }

    public static void setDebugMode(boolean enabled) {
        WupConfig.debugMode = enabled;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public QubeWupBaseManager(WupListener listener) {
        this.listener = listener;
    }

    /**
     * Order matters: preload must set the context and load the store before syncWupInfo reads
     * them, and checkGuid runs last because it may send a request that needs the handlers.
     */
    public final synchronized void startup(Context appContext) {
        WupLog.info("QubeWupBaseManager", "starup");

        guidManaged = true;
        preload(appContext);

        syncWupInfo();

        checkGuid();
    }

    private void preload(Context appContext) {
        WupLog.debug("QubeWupBaseManager", "startupBaseWup -> -----WUP preLoad------");

        // The context is replaced on every call, but the receiver is registered only when none is
        // registered yet.
        context = appContext;

        WupLog.init(context);

        wupInfoStore.load(context);
        WupLog.debug("QubeWupBaseManager", "startupBaseWup -> mQubeWupInfo load finish : guid " + StringUtils.toHexString(this.wupInfoStore.getGuidBytes()));

        // Handlers are created before any request, because onTimeoutStart posts to timeoutHandler.
        initHandlers();

        if (connectivityReceiver == null) {
            connectivityReceiver = new WupBroadcastReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            context.registerReceiver(connectivityReceiver, filter);
        }
    }

    private static WupEnv getWupEnv() {
        if (sharedEnv == null) {
            sharedEnv = new WupEnv();
        }
        return sharedEnv;
    }

    /**
     * Idempotent, so it can run again after release. If the thread's looper is null,
     * timeoutHandler stays null.
     */
    private synchronized void initHandlers() {
        if (timeoutThread == null) {
            timeoutThread = new HandlerThread("QubeWupBaseManager");
            timeoutThread.start();
        }
        if (timeoutHandler == null) {
            Looper looper = timeoutThread.getLooper();
            if (looper != null) {
                WupLog.debug("QubeWupBaseManager", "-----initTimeoutHandler------");
                timeoutHandler = new Handler(looper, this);
            }
        }
    }

    private void unregisterNetReceiver() {
        if (this.connectivityReceiver != null) {
            this.context.unregisterReceiver(this.connectivityReceiver);
            this.connectivityReceiver = null;
        }
    }

    /**
     * The store is synced before it is cleared so a valid GUID reaches the file first. Quitting
     * the loopers drops pending timeout messages, and the nulled fields let a later startup create
     * new threads.
     */
    public final synchronized void release() {
        WupTraceLog.trace(100, "QubeWupBaseManager", " release () 释放资源");

        unregisterNetReceiver();
        syncWupInfo();

        wupInfoStore.clear();
        if (requestPool != null) {
            requestPool.clear();
            requestPool = null;
        }

        if (timeoutThread != null) {
            Looper looper = timeoutThread.getLooper();
            if (looper != null) {
                looper.quit();
            }
            timeoutThread = null;
        }
        if (timeoutHandler != null) {
            timeoutHandler = null;
        }
        if (timeoutCallbackThread != null) {
            timeoutCallbackThread.quit();
            timeoutCallbackThread = null;
        }
        timeoutCallbackHandler = null;
        if (context != null) {
            context = null;
        }
    }

    private void setProxyIndex(int index) {
        synchronized (indexLock) {
            this.proxyIndex = index;
        }
    }

    /**
     * Sync-request counterpart of recordRspCodeErrorByCount. With proxy enabled, errors while the
     * count is 0 and 1 raise it to 1 and 2, and the third error advances proxyFailIndex and resets
     * the count. Nothing changes when context is null or proxy is off.
     */
    private void recordRspCodeError(int modelType, int operType) {
        WupTraceLog.trace(100, "QubeWupBaseManager", " onWupServiceRspCodeErr -- " + modelType + " : " + operType);
        synchronized (errorLock) {
            if (context != null && ProxyUtils.isProxyEnabled(context)) {
                if (consecutiveErrors >= 2) {
                    WupTraceLog.trace("QubeWupBaseManager", "  onWupSocketServiceRspCodeErr -- 更换ip 计数清空");
                    proxyFailIndex = (1 + proxyFailIndex);
                    WupLog.warn("QubeWupBaseManager", "onWupSocketServiceRspCodeErr mProxyIndex = " + proxyFailIndex);
                    consecutiveErrors = 0;
                } else {
                    WupTraceLog.trace("QubeWupBaseManager", "  onWupSocketServiceRspCodeErr --错误次数+1");
                    consecutiveErrors = (1 + consecutiveErrors);
                }
            }
        }
    }

    /**
     * Returns the list for the current APN index; it may be null or empty.
     */
    private List getProxyList() {
        return wupInfoStore.getProxyList(NetUtils.getApnIndex());
    }

    private static boolean isTestEnv() {
        WupTraceLog.trace(100, "QubeWupBaseManager", "====getWupProxyAddress -> current servant Testmode = " + testMode + "  mWupEnv = " + getWupEnv().envType);

        // Either the static test flag or a shared env type of 1 selects the test address.
        return testMode || getWupEnv().envType == 1;
    }

    /**
     * Searches from proxyIndex for the first non-null entry that formats to a non-null URL, and
     * moves proxyIndex there. Example: list [a, b, c], index 1, b formats to null: c is returned
     * and the index becomes 2. When nothing formats, the default address is used. When the index
     * is at or past the end of a non-empty list, the list is cleared, the store is written to file
     * and the default address is used.
     */
    private String getProxyAddress() {
        String proxyAddress = "";

        if (isTestEnv()) {
            proxyAddress = testProxyUrl;
        } else {
            List<String> proxyList = getProxyList();

            if (proxyList != null && proxyList.size() != 0 && this.proxyIndex < proxyList.size()) {
                WupTraceLog.trace(100, "QubeWupBaseManager", "====getWupProxyAddress -> proxyList.size() " + proxyList.size());

                for (int i = this.proxyIndex; i < proxyList.size(); i++) {
                    String url = proxyList.get(i);

                    if (url != null) {
                        proxyAddress = ProxyUtils.formatProxyUrl(url);
                        if (proxyAddress != null) {
                            if (i != this.proxyIndex) {
                                setProxyIndex(i);
                            }
                            return proxyAddress;
                        }
                    }
                }

                proxyAddress = "http://wup.example:8080";
            } else {
                if (proxyList != null && !proxyList.isEmpty()) {
                    proxyList.clear();
                    wupInfoStore.saveToFile(context);
                }

                proxyAddress = "http://wup.example:8080";
            }
        }

        return proxyAddress;
    }

    /**
     * True once the stored fail count reaches 10. buildRequestData passes its negation as the flag
     * that limits the IP request to mobile.
     */
    private boolean isRetryExhausted() {
        return wupInfoStore.getFailCount() > 9;
    }

    private static int nextRequestSeq() {
        return ++requestSeq;
    }

    private static int nextCancelSeq() {
        return --cancelSeq;
    }

    /**
     * Reads requestPool once into a local variable, because release can set the field to null
     * between the check and the use.
     */
    private WupRequestTask getCancelTask(int seq) {
        WupRequestPool pool = requestPool;
        if (pool != null) {
            return pool.getTask(seq);
        }

        return null;
    }

    /**
     * Debounces network changes and returns false when no network is available. Example: with the
     * last accepted change at t, a call at t+1500 ms returns false and keeps t, while a call at
     * t+2500 ms returns true and resets the time. A clock that moved back by more than 2000 ms
     * also passes.
     */
    private boolean isNetStateChangeOk() {
        boolean result = false;
        if (NetUtils.isNetAvailable()) {
            long diff = System.currentTimeMillis() - lastNetChangeTime;
            if ((diff > 2000L) || ((diff < 0L) && (diff < -2000L))) {
                result = true;
            }
            if (result) {
                lastNetChangeTime = System.currentTimeMillis();
            }
            WupLog.debug("QubeWupBaseManager", "isNetStateChangeOk -> " + result);
        }

        return result;
    }

    /**
     * On Wi-Fi, returns true when no BSSID is stored or the current one differs, including when
     * the current one is null. Off Wi-Fi, it always returns false.
     */
    private boolean isWifiBssidChanged() {
        boolean result = false;
        if (NetUtils.getNetType() != NetUtils.NET_WIFI) {
            WupLog.warn("QubeWupBaseManager", "isWifiBSSIDInfoChanged -> net is not wifi");
            WupTraceLog.trace("QubeWupBaseManager", " isWifiBSSIDInfoChanged -> net is not wifi");
        } else {
            String cur = NetUtils.getWifiBssid(context);
            String old = BssidStore.getLastBssid(context);
            WupLog.debug("QubeWupBaseManager", "isWifiBSSIDInfoChanged ->curBssid = " + cur + "  last bssid = " + old);
            WupTraceLog.trace("QubeWupBaseManager", "isWifiBSSIDInfoChanged ->curBssid = " + cur + "  last bssid = " + old);

            if ((StringUtils.isEmpty(old)) || (!old.equals(cur))) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Always returns false. A change is handled only while the screen is on, and only when the
     * BSSID changed or the debounce passes.
     */
    public final synchronized boolean onConnectivityChanged(int newNetType, int oldNetType) {
        if (screenOn) {
            boolean wifiChanged = isWifiBssidChanged();
            WupLog.info("QubeWupBaseManager", "onConnectivityChanged: isWifiBSSIDInfoChanged = " + wifiChanged);

            if ((wifiChanged) || (isNetStateChangeOk())) {
                WupLog.warn("QubeWupBaseManager", "onConnectivityChanged: net is connected");
                handleConnectivityChange(newNetType, oldNetType, wifiChanged);
            } else {
                WupLog.warn("QubeWupBaseManager", "onConnectivityChanged: net change time is not ok");
            }
        } else {
            WupLog.warn("QubeWupBaseManager", "onConnectivityChanged: screen off ! cancel ");
        }

        return false;
    }

    private synchronized int requestWup(WupRequestData wupRequestData) {
        return sendWupRequest(false, wupRequestData);
    }

    /**
     * Returns a positive id when the task was queued, and a new negative id when data is null or
     * building or queueing threw. The id is written into data before the task is built so the task
     * carries it. The pool is recreated lazily, including after release.
     */
    private synchronized int sendWupRequest(boolean isSync, WupRequestData data) {
        int reqId;

        try {
            if (data != null) {
                reqId = nextRequestSeq();
                data.reqId = reqId;
                data.sending = true;

                WupRequestTask task = new WupRequestTask(context, data, this, getProxyAddress());

                if (requestPool == null) {
                    requestPool = new WupRequestPool();
                }

                requestPool.add(task);
            } else {
                reqId = nextCancelSeq();
            }
        } catch (Exception e) {
            reqId = nextCancelSeq();
            e.printStackTrace();

            WupTraceLog.trace(100, "QubeWupBaseManager", "requestWup -> Exception：msg =  " + e.getMessage());
        }

        return reqId;
    }

    /**
     * For internal requests (model type 1000), the only effect is to clear the in-flight flag so a
     * later attempt can resend; the listener is not told.
     */
    private void onReceivedError(WupRequestData data, int errorCode, String description) {
        if (data == null) {
            WupLog.debug("QubeWupBaseManager", "onReceivedError   -> res data is empty");
            WupTraceLog.trace(100, "QubeWupBaseManager", "onReceivedError   -> res data is empty");
        } else {
            WupTraceLog.trace(100, "QubeWupBaseManager", "onReceivedError reqID = " + data.reqId + "  modelType = " + data.modelType + " operType = " + data.operType + "   errorCode: " + errorCode + "  description: " + description + " mProxyIndex =" + this.proxyIndex);

            if (data.modelType == 1000) {
                setCmdTypeRequestState(data.operType, false);
            } else if (listener != null) {
                listener.onRequestError(data.modelType, data.reqId, data.operType, data.getExtra(), data.extra, data.servantName, errorCode, description);
            }
        }
    }

    /**
     * Internal replies are decoded here, and the in-flight flag is cleared after processing. Other
     * operation types under model 1000 only clear the flag, while every other model type goes to
     * the listener.
     */
    private void onReceivedAllData(WupRequestData data, byte[] bytesRsp) {
        if (data == null) {
            WupLog.debug("QubeWupBaseManager", "onReceivedAllData   -> res data is empty");
            WupTraceLog.trace(100, "QubeWupBaseManager", "onReceivedAllData   -> res data is empty ");
        } else {
            WupTraceLog.trace(100, "QubeWupBaseManager", "onReceivedAllData reqID = " + data.reqId + " modelType = " + data.modelType + " operType = " + data.operType);

            if (data.modelType == 1000) {
                switch (data.operType) {
                    case 1000:
                        onProcessLoginRsp(data.reqId, bytesRsp, data.callback);
                        break;
                    case 1001:
                        onProcessIpList(bytesRsp);
                        break;
                }

                setCmdTypeRequestState(data.operType, false);
                return;
            }

            if (listener != null) {
                listener.onRequestData(data.modelType, data.reqId, data.operType, data.getExtra(), data.extra, data.servantName, bytesRsp);
            }
        }
    }

    /**
     * An empty or missing GUID is only logged. A GUID is saved to the store and file before the
     * listener gets the stored bytes, so onGuid sees the persisted value.
     */
    private void onProcessLoginRsp(int reqId, byte[] bytesRsp, RemoteRequestCallback remoteRequestCallback) {
        WupTraceLog.trace("QubeWupBaseManager", "  onProcessLoginRsp ");

        JceStruct struct = WupPacketHelper.decodeStruct(bytesRsp, "stLoginRsp");
        LoginRsp rsp = (LoginRsp) struct;

        if (struct != null) {
            if (rsp == null || rsp.vGUID == null || rsp.vGUID.length == 0) {
                WupLog.warn("QubeWupBaseManager", "onWupResponseForNotiyCommand -> REMOTE_MODEL_TYPE_NOTIFY rsp : guid is empty... ");
                WupTraceLog.trace("QubeWupBaseManager", "  onProcessLoginRsp  guid返回为空 ");
            } else {
                this.wupInfoStore.saveGuid(rsp.vGUID, this.context);
                this.wupInfoStore.saveToFile(this.context);

                if (listener != null) {
                    listener.onGuid(wupInfoStore.getGuidBytes());
                }
                WupTraceLog.trace(100, "QubeWupBaseManager", " onProcessLoginRsp  保存guid  " + StringUtils.toHexString(rsp.vGUID));
            }
        }

        WupLog.debug("QubeWupBaseManager", "onProcessLoginRsp -> login finish");
    }

    /**
     * Nothing is saved when decoding fails or the reply has no entries, so the stored lists and
     * check time stay unchanged.
     */
    private void onProcessIpList(byte[] bytes) {
        WupTraceLog.trace("QubeWupBaseManager", "  onProcessIpList  ");
        WupLog.debug("QubeWupBaseManager", "onProcessIpList ");

        JceStruct struct = WupPacketHelper.decodeStruct(bytes, "stIPListRsp");

        if (struct == null) {
            WupTraceLog.trace("QubeWupBaseManager", "  onProcessIpList 返回数据为空 ");
            WupLog.debug("QubeWupBaseManager", "WupBaseManager   :  onProcessIpList 返回数据为空");
            return;
        }

        IPListRsp ipList = (IPListRsp) struct;
        ArrayList<JoinIPInfo> ipInfoList = ipList.vJoinIPInfo;
        if (ipInfoList == null || ipInfoList.isEmpty()) {
            WupTraceLog.trace("QubeWupBaseManager", "  onProcessIpList -》 ipInfoList为空");
            WupLog.debug("QubeWupBaseManager", "WupBaseManager   :  onProcessIpList -》 ipInfoList为空");
            return;
        }

        saveJoinIpList(ipInfoList);
    }

    /**
     * Entries of type 1 fill the primary proxy lists and entries of type 7 the backup lists; other
     * types and null entries are skipped. These are the two types that buildRequestData asks for.
     */
    private void saveJoinIpList(ArrayList<JoinIPInfo> ipList) {
        Iterator<JoinIPInfo> iterator = ipList.iterator();

        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            JoinIPInfo ipInfo = iterator.next();

            if (ipInfo != null) {
                switch (ipInfo.eIPType) {
                    case 1:
                        saveIpInfo(ipInfo);
                        break;
                    case 7:
                        saveBackupIpInfo(ipInfo);
                        break;
                }
            }
        }
        WupTraceLog.trace("QubeWupBaseManager", "  onProcessIpList 保存ip信息 ");

        // The check time and BSSID are recorded only after a successful save, so after a failed
        // save the staleness test in handleConnectivityChange still sees the old time.
        if (wupInfoStore.saveToFile(context)) {
            if (context != null) {
                BssidStore.saveLastCheckTime(context, System.currentTimeMillis());
                if (NetUtils.getNetType() == NetUtils.NET_WIFI) {
                    BssidStore.saveBssid(context, NetUtils.getWifiBssid(context));
                }
            }
        }
    }

    /**
     * Restarts proxy selection at the first entry for the new list.
     */
    private void saveIpInfo(JoinIPInfo ipInfo) {
        int typeIndex = WupPacketHelper.convertApnType(ipInfo.eApnType);

        this.wupInfoStore.addIpList(typeIndex, ipInfo.vIPList);
        this.setProxyIndex(0);
    }

    private void saveBackupIpInfo(JoinIPInfo ipInfo) {
        int typeIndex = WupPacketHelper.convertApnType(ipInfo.eApnType);

        this.wupInfoStore.setBackupIpList(typeIndex, ipInfo.vIPList);
    }

    /**
     * Proxy lists are kept per APN, so a network type change restarts at index 0. A negative APN
     * index skips the refetch. The list is refetched when timed out (30 minutes = 1800000 ms, or a
     * negative difference), when it is missing or empty, or when Wi-Fi changed.
     */
    private boolean handleConnectivityChange(int newNetType, int oldNetType, boolean isWifiChanged) {
        boolean requested = false;
        WupTraceLog.trace("QubeWupBaseManager", "  onConnectivityChanged ");

        int index;
        if (newNetType != oldNetType) {
            setProxyIndex(0);
        }

        long now = System.currentTimeMillis();
        // Runs on every accepted change, so a missing GUID is requested once the network returns.
        checkGuid();
        index = NetUtils.getApnIndex();
        if (index < 0) {
            WupLog.warn("QubeWupBaseManager", "onConnectivityChanged: proxyIndex iserr or mIsProxyUpdating");
        } else {
            WupLog.warn("QubeWupBaseManager", "onConnectivityChanged: newApn = " + newNetType + "  apn proxy index = " + index);

            if (context != null) {
                BssidStore.reset(context);
            }

            // Without a context the time is 0, so diff is huge and the list counts as timed out.
            // Example: a diff of 1,000,000 ms is fresh, and 2,000,000 ms is stale.
            long lastCheckTime = context != null ? BssidStore.getLastCheckTime(context) : 0L;

            boolean isIpTimeOut;
            long diff = now - lastCheckTime;
            if (diff < 0L) {
                isIpTimeOut = true;
            } else if (diff >= 1800000L) {
                isIpTimeOut = true;
            } else {
                isIpTimeOut = false;
            }

            List proxyList = getProxyList();

            WupLog.info("QubeWupBaseManager", "onConnectivityChanged -> isIpTimeOut = " + isIpTimeOut + "  apnType = " + newNetType);
            if ((isIpTimeOut) || (proxyList == null) || (proxyList.isEmpty()) || (isWifiChanged)) {
                WupTraceLog.trace("QubeWupBaseManager", "  onConnectivityChanged 数据为空，或超时 重新获取ip isIpTimeOut = " + isIpTimeOut);

                // requestProxyList returns -1 while an IP request is already in flight, so this
                // reports false in that case.
                if (requestProxyList() > 0) {
                    requested = true;
                }
            } else {
                WupLog.info("QubeWupBaseManager", "onConnectivityChanged -> proxylist is alread cache");
            }
        }

        return requested;
    }

    private int requestProxyList() {
        return requestWupInfoByType(1001, null, null);
    }

    /**
     * Returns -1 when this type is already in flight or no request could be built, the negative id
     * from requestWup when queueing fails, or the positive id. The flag is set only for a positive
     * id. Example: a second 1001 call while the first is pending returns -1 without building a
     * packet.
     */
    private int requestWupInfoByType(int operType, UserInfo userInfo, RemoteRequestCallback callback) {
        int reqId = -1;

        if (!isCmdTypeIdle(operType)) {
            WupTraceLog.trace(100, "QubeWupBaseManager", "requestWupInfoByType ->  该类型正在请求--取消 operType = " + operType);
        } else {
            WupRequestData data = buildRequestData(operType, userInfo);
            if (data == null) {
                WupTraceLog.trace(100, "QubeWupBaseManager", "requestWupInfoByType -> 请求数据为空 operType =" + operType);
            } else {
                reqId = requestWup(data);
                if (reqId > 0) {
                    setCmdTypeRequestState(operType, true);
                }
            }
        }

        return reqId;
    }

    /**
     * Operation 1000 writes the current GUID into userInfo, so userInfo must be non-null.
     * Operation 1001 asks for IP types 1 and 7 for the current APN. Any other type, an encoding
     * exception or an empty encoding returns null.
     */
    private WupRequestData buildRequestData(int operType, UserInfo userInfo) {
        d packet = null;
        byte[] packetBytes = null;
        String servantName = null;

        WupLog.debug("QubeWupBaseManager", "getRequestDataByWupInfoType -> operType = " + operType);

        switch (operType) {
            case 1000:
                userInfo.vGUID = getGuidBytes();
                packet = WupPacketHelper.buildGuidPacket(userInfo);
                break;
            case 1001:
                ArrayList<Integer> apnTypes = new ArrayList<>();
                apnTypes.add(1);
                apnTypes.add(7);

                int apn = NetUtils.getApnIndex();
                boolean onlyMobile = !isRetryExhausted();
                WupLog.info("QubeWupBaseManager", " apnidex = " + apn + "  wup anp type = " + WupPacketHelper.getApnName(apn) + " ball = " + onlyMobile);
                packet = WupPacketHelper.buildIpListPacket(wupInfoStore.getGuidBytes(), apnTypes, WupPacketHelper.getApnName(apn), WupPacketHelper.getApnProxyType(apn), onlyMobile);
                break;
            default:
                break;
        }

        if (packet != null) {
            try {
                packetBytes = packet.a();
                servantName = packet.a_4();
            } catch (Exception e) {
                WupLog.debug("QubeWupBaseManager", "packet encode exception, operType = " + operType);
                WupLog.debug("QubeWupBaseManager", e);
                e.printStackTrace();
            }
        }

        WupRequestData data = null;
        if (packetBytes == null || packetBytes.length == 0) {
            return null;
        }

        data = new WupRequestData();
        // Model type 1000 marks the request as internal, so replies are handled by
        // onReceivedAllData and onReceivedError instead of the listener.
        data.modelType = 1000;
        data.operType = operType;
        data.packetBytes = packetBytes;
        data.servantName = servantName;
        data.guid = wupInfoStore.getGuidBytes();

        return data;
    }

    /**
     * Async counterpart of recordRspCodeError. The third consecutive counted error advances
     * proxyIndex and resets errorCount. Once proxyIndex passes the end of the list,
     * getProxyAddress clears that list and falls back to the default address.
     */
    private void recordRspCodeErrorByCount(int modelType, int operType) {
        WupTraceLog.trace(100, "QubeWupBaseManager", " onWupServiceRspCodeErr -- " + modelType + " : " + operType);
        synchronized (indexLock) {
            if (context != null && ProxyUtils.isProxyEnabled(context)) {
                if (errorCount >= 2) {
                    WupTraceLog.trace("QubeWupBaseManager", "  onWupServiceRspCodeErr -- 更换ip 计数清空");
                    proxyIndex += 1;
                    WupLog.warn("QubeWupBaseManager", "onWupServiceRspCodeErr mProxyIndex = " + proxyIndex);
                    errorCount = 0;
                } else {
                    WupTraceLog.trace("QubeWupBaseManager", "  onWupServiceRspCodeErr --错误次数+1");
                    errorCount = (1 + errorCount);
                }
            }
        }
    }

    @Override
    public final boolean handleMessage(Message message) {
        // The message what is the request id, matching the keys used by onTimeoutStart and
        // onWupRequestTimeout.
        int seq = message.what;

        // arg1 121: request timed out; 122: deliver the timeout error to the caller
        switch (message.arg1) {
            case 121:
                WupLog.debug("QubeWupBaseManager", "WupTimeoutThread -> timeout handleMessage -- cancel reqID =  " + seq);
                WupRequestPool pool = requestPool;
                if (pool != null) {
                    // The follow-up is scheduled only when remove reports the id was in the pool,
                    // so a request that already finished gets no timeout callback.
                    if (pool.remove(seq)) {
                        WupLog.warn("QubeWupBaseManager", "WupTimeoutThread -> timeout handleMessage -- foceCloseConnect reqID =  " + seq);
                        WupTraceLog.trace(100, "QubeWupBaseManager", "WupTimeoutThread -> timeout handleMessage -- foceCloseConnect reqID =  " + seq);

                        initTimeoutCallbackThread();
                        onWupRequestTimeout(seq);
                    }
                }
                break;
            case 122:
                WupRequestTask cancelTask = getCancelTask(seq);
                WupTraceLog.trace(100, "QubeWupBaseManager", "WupTimeoutThread -> timeout handleMessage -- 强制回调 timeout err reqID =  " + seq + "   cancelTask = " + cancelTask);

                if (cancelTask != null) {
                    // isTimeout is true, so onRequestFailed reports the error even when the pool
                    // no longer lists the request as pending.
                    onRequestFailed(cancelTask.isSync(), cancelTask.getRequestData(), -4, "network is timeout", true);
                }
                break;
        }
        // Returns false for both cases and for any other arg1.
        return false;
    }

    /**
     * Reports the error when the pool still lists the request as pending, or for any timeout. Only
     * codes -3 and -5 count toward switching proxies: requests not marked sync use errorCount and
     * proxyIndex, and sync ones use consecutiveErrors and proxyFailIndex.
     */
    private void onRequestFailed(boolean isSync, WupRequestData data, int errorCode, String description, boolean isTimeout) {
        WupRequestPool pool = requestPool;
        if (((pool != null) && (pool.isRequestPending(data.reqId))) || (isTimeout)) {
            onReceivedError(data, errorCode, description);
        }

        if ((errorCode == -3) || (errorCode == -5)) {
            if (!isSync) {
                recordRspCodeErrorByCount(data.modelType, data.operType);
            } else {
                recordRspCodeError(data.modelType, data.operType);
            }
        }
    }

    /**
     * The request is sent with model type 0, operation type 1, no callback and a timeout of 0. The
     * return value follows sendWupRequest: positive when queued, negative otherwise.
     */
    public final int requestWupWithPacket(int modelType, int operType, d packet) {
        return requestWupDefault(0, 1, packet, 0L);
    }

    private synchronized int requestWupNoRetryBytes(int modelType, int operType, byte[] packetBytes, RemoteRequestCallback callback, String servantName, long timeout) {
        int reqId = -1;

        if (packetBytes == null) {
            WupLog.warn("QubeWupBaseManager", "requestWupNoRetry -> reqPacketBytes is empty");
            reqId = nextCancelSeq();
        } else {
            WupRequestData wupRequestData = new WupRequestData();
            wupRequestData.modelType = 0;
            wupRequestData.operType = 1;
            wupRequestData.packetBytes = packetBytes;
            wupRequestData.timeout = 0L;
            wupRequestData.servantName = servantName;
            wupRequestData.callback = null;
            reqId = sendWupRequest(false, wupRequestData);
        }

        return reqId;
    }

    private int requestWupDefault(int modelType, int operType, d packet, long timeout) {
        return requestWupNoRetryPacket(0, 1, packet, null, 0L);
    }

    /**
     * A null packet or an encoding exception returns a new negative id without queueing.
     */
    private synchronized int requestWupNoRetryPacket(int modelType, int operType, d packet, RemoteRequestCallback callback, long timeout) {
        int reqId = -1;

        if (packet == null) {
            WupLog.warn("QubeWupBaseManager", "requestWupNoRetry -> param is empty");
            reqId = nextCancelSeq();
        } else {
            byte[] reqPacketBytes = null;
            try {
                reqPacketBytes = packet.a();
            } catch (Exception e) {
                e.printStackTrace();
                return nextCancelSeq();
            }
            reqId = requestWupNoRetryBytes(0, 1, reqPacketBytes, null, packet.a_4(), 0L);
        }
        return reqId;
    }

    /**
     * Removes by what equal to reqId, which is how onTimeoutStart keys its 121 messages.
     */
    private void removeWupTimeoutRequest(int reqId) {
        WupTraceLog.trace(100, "QubeWupBaseManager", "removeWupTimeoutRequest reqId = " + reqId);

        Handler handler = timeoutHandler;
        if (handler != null) {
            handler.removeMessages(reqId);
        }
    }

    @Override
    public final void onTimeoutStart(boolean isSync, WupRequestData data) {
        initHandlers();

        // The delay is 2000 ms plus the request's own timeout. Example: a timeout of 0 fires after
        // 2 s, and 15000 fires after 17 s.
        Message msg = timeoutHandler.obtainMessage(data.reqId);
        msg.arg1 = 121;
        WupLog.info("QubeWupBaseManager", "add wup timeout reqId=" + data.reqId + "  mFromModelType = " + data.modelType + "  operType= " + data.operType + " mTimeout = " + data.timeout);

        timeoutHandler.sendMessageDelayed(msg, 2000L + data.timeout);
    }

    @Override
    public final void onRequestError(boolean isSync, WupRequestData data, int errorCode, String description) {
        // The pending timeout is cancelled first so arg1 121 does not also fire for a request that
        // has already ended.
        removeWupTimeoutRequest(data.reqId);
        onRequestFailed(isSync, data, errorCode, description, false);
    }

    @Override
    public final void onRequestSuccess(boolean isSync, WupRequestData data, byte[] response) {
        // Data is delivered only while the pool lists the request as pending, so a reply arriving
        // after the timeout removed it is dropped. A null response becomes error -2.
        removeWupTimeoutRequest(data.reqId);

        WupRequestPool pool = requestPool;
        if ((pool != null ? pool.isRequestPending(data.reqId) : false)) {
            if (response != null) {
                onReceivedAllData(data, response);
            } else {
                onReceivedError(data, -2, " data is empty");
            }
        }
    }

    /**
     * Created on the first timeout, and again after release quits it, as a thread separate from
     * the timeout thread.
     */
    private void initTimeoutCallbackThread() {
        if (timeoutCallbackHandler == null) {
            WupLog.info("QubeWupBaseManager", "initWupTimeoutCallBackThread");

            timeoutCallbackThread = new HandlerThread("WupTimeoutCallback");
            timeoutCallbackThread.start();
            // Shares this object as the Handler callback, so handleMessage also runs on this
            // thread for arg1 122.
            timeoutCallbackHandler = new Handler(timeoutCallbackThread.getLooper(), this);
        }
    }

    /**
     * Nothing is sent if the callback handler was never created or was released.
     */
    private void onWupRequestTimeout(int reqId) {
        Handler handler = timeoutCallbackHandler;
        if (handler != null) {
            WupLog.info("QubeWupBaseManager", "onWupRequestTimeout -> reqId = " + reqId);

            Message msg = handler.obtainMessage(reqId);
            msg.arg1 = 122;
            // The caller gets the timeout error one second after the request was removed.
            handler.sendMessageDelayed(msg, 1000L);
        }
    }

    public final String getGuid() {
        return wupInfoStore.getGuidString();
    }

    public final byte[] getGuidBytes() {
        return wupInfoStore.getGuidBytes();
    }

    /**
     * Runs only with a valid GUID. The store is written to file only when the user-info file is
     * missing, so an existing file is not rewritten, and a null file reference skips the write.
     * cacheGuid runs for every valid GUID.
     */
    private void syncWupInfo() {
        if (WupInfoStore.isGuidValid(getGuid())) {
            File userInfoFile = WupFileUtils.getUserInfoFile(context);
            if (userInfoFile != null && !userInfoFile.exists()) {
                WupTraceLog.trace("QubeWupBaseManager", "  syncWupInfo 将内存数据写入缓存");
                wupInfoStore.saveToFile(context);
            } else {
                WupTraceLog.trace("QubeWupBaseManager", "  syncWupInfo 用户信息文件存在，不重复保存");
            }
            wupInfoStore.cacheGuid(wupInfoStore.getGuidBytes(), context);
        } else {
            WupTraceLog.trace("QubeWupBaseManager", "  syncWupInfo guid不合法，不重复保存");
        }
    }

    private void checkGuid() {
        WupLog.info("QubeWupBaseManager", "checkGuid");
        WupTraceLog.trace("QubeWupBaseManager", "checkGuid  = 强制检查guid");

        // An invalid GUID is requested with the listener's user info; with no listener nothing is
        // sent.
        if (!isGuidValid()) {
            WupTraceLog.trace("QubeWupBaseManager", "  checkGuid  = 发送获取guid命令");
            if (listener != null)
                requestGuid(listener.getUserInfo());
        } else {
            WupTraceLog.trace("QubeWupBaseManager", "checkGuid  = 强制检查guid  -> guid合法判断是否保存当前内存信息");

            syncWupInfo();
        }
    }

    private boolean isGuidValid() {
        return WupInfoStore.isGuidValid(getGuid());
    }

    /**
     * Returns 0 when GUIDs are not managed or the current one is valid, -1 when a GUID request is
     * in flight or no request could be built, and otherwise the result of requestWup.
     */
    public final int requestGuid(UserInfo userInfo) {
        int result = -1;
        if ((!guidManaged) || (isGuidValid())) {
            WupLog.info("QubeWupBaseManager", "requestGuid -> no send wup : mIsManagerGuid = " + guidManaged);
            result = 0;
        } else {
            result = requestWupInfoByType(1000, userInfo, null);
        }
        return result;
    }

    private boolean isCmdTypeIdle(int operType) {
        // False only for operation 1000 while a GUID request is in flight, or for 1001 while an IP
        // request is; every other type counts as idle.
        return ((!guidRequesting || operType != 1000) && (!ipRequesting || operType != 1001));
    }

    /**
     * Operation types other than 1000 and 1001 are ignored.
     */
    private void setCmdTypeRequestState(int operType, boolean state) {
        WupLog.warn("QubeWupBaseManager", "setCmdTypeRequestState -> cmdType - state " + operType + " - " + state);

        switch (operType) {
            case 1000:
                this.guidRequesting = state;
                break;
            case 1001:
                this.ipRequesting = state;
                break;
        }
    }
}
