/*
 * Robolectric tests that drive QubeWupBaseManager end to end against StandInWupServer, which is
 * reached through the JVM's HTTP proxy properties set in useServer. Each test starts a manager and
 * waits on the Recorder's queues for its reports. It then checks those reports and the requests
 * the server logged in received(). Network state, broadcasts and the clock are Robolectric
 * shadows, so connectivity and screen changes arrive as a broadcast followed by a main-looper
 * idle, and timeouts arrive by advancing the shadow clock. tearDown releases the manager, closes
 * the server and resets the static modes, so no test leaks into the next.
 */
package com.tencent.remote.wup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import OPT.LoginRsp;
import OPT.UserInfo;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.qq.jce.wup.d;
import com.tencent.remote.wup.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import wupserver.StandInWupServer;

@RunWith(RobolectricTestRunner.class)
public class QubeWupBaseManagerTest {
    /**
     * The BSSID the Wi-Fi shadow reports; connectWifiAndAwaitIpList waits until BssidStore holds
     * it.
     */
    private static final String BSSID = "02:00:00:00:00:01";

    /** What the manager tells a caller, one queue per kind. */
    static class Recorder implements WupListener {
        /**
         * Each callback appends to its own blocking queue, so a test can block on take until a
         * report arrives from any thread.
         */
        final BlockingQueue<byte[]> guids = new LinkedBlockingQueue<>();
        final BlockingQueue<Object[]> data = new LinkedBlockingQueue<>();
        final BlockingQueue<Object[]> errors = new LinkedBlockingQueue<>();

        @Override
        public void onRequestError(int modelType, int reqId, int operType, Object extra, Object extra2, String servantName, int errorCode, String description) {
            // Keeps only the id, the code and the description; tests compare the first two or all
            // three.
            errors.add(new Object[]{reqId, errorCode, description});
        }

        @Override
        public void onRequestData(int modelType, int reqId, int operType, Object extra, Object extra2, String servantName, byte[] bytes) {
            // Index 4 holds the reply bytes; the other fields are matched by position.
            data.add(new Object[]{modelType, reqId, operType, servantName, bytes});
        }

        @Override
        public void onGuid(byte[] guid) {
            guids.add(guid);
        }

        @Override
        public UserInfo getUserInfo() {
            return new UserInfo();
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final Recorder listener = new Recorder();
    /**
     * Replaced by tests that need a scripted server; tearDown closes whichever one is current.
     */
    private StandInWupServer server;
    /**
     * Tests set this to null after their own release, so tearDown does not release twice.
     */
    private QubeWupBaseManager manager;

    @Before
    public void setUp() throws IOException {
        // Every test begins with a default server; a test that scripts its own closes this one
        // first.
        useServer(new StandInWupServer());
    }

    @After
    public void tearDown() throws IOException {
        if (manager != null) {
            manager.release();
        }
        server.close();
        // The modes are set through static methods, so they outlive the manager and must be reset
        // for the next test.
        QubeWupBaseManager.setTestMode(false);
        QubeWupBaseManager.setDebugMode(false);
    }

    /** The fixed addresses in the code reach the server through the HTTP proxy settings. */
    private void useServer(StandInWupServer proxyServer) {
        server = proxyServer;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    private byte[] startAndAwaitGuid() throws InterruptedException {
        // No explicit requestGuid is made here; startup alone is expected to send the login.
        manager = new QubeWupBaseManager(listener);
        manager.startup(context);
        return take(listener.guids);
    }

    private static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        // A null after ten seconds fails the test instead of letting it hang.
        T item = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing arrived", item);
        return item;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails after 500 tries, about ten seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("condition not reached", i < 500);
            Thread.sleep(20);
        }
    }

    /**
     * An echo request whose text field lets a test match the reply to what it sent.
     */
    private static d packet(String text) {
        d packet = new d();
        packet.setServantName("echo");
        packet.setFuncName("say");
        packet.put("text", text);
        return packet;
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        // Robolectric queues broadcasts on the main looper; idling runs the receivers before the
        // test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects Wi-Fi, sends the connectivity change and waits until the IP list is saved. */
    private void connectWifiAndAwaitIpList() throws InterruptedException {
        // A connected Wi-Fi network, which NetUtils.init maps to NET_WIFI and APN_WIFI.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setBSSID(BSSID);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        // The stored BSSID is the signal that the IP-list fetch finished; if it is never stored,
        // waitFor fails after about ten seconds.
        waitFor(() -> BSSID.equals(BssidStore.getLastBssid(context)));
    }

    @Test
    public void startupFetchesTheGuidOnceAndANewManagerFindsIt() throws Exception {
        byte[] guid = startAndAwaitGuid();

        // The default server is expected to issue 16 bytes, which makes the hex form 32
        // characters.
        assertEquals(16, guid.length);
        assertArrayEquals(guid, manager.getGuidBytes());
        assertEquals(StringUtils.toHexString(guid), manager.getGuid());
        assertEquals("login", server.received().get(0).servantName());
        assertTrue("debug mode is off", ShadowLog.getLogsForTag("QubeWupBaseManager").isEmpty());
        manager.release();

        // A second manager with a different listener must pick up the stored guid during startup,
        // before any reply could arrive.
        manager = new QubeWupBaseManager(new Recorder());
        manager.startup(context);
        assertArrayEquals(guid, manager.getGuidBytes());
        // requestGuid is expected to return 0 while a guid is held, and a server count of 1 shows
        // that no new login was sent.
        assertEquals(0, manager.requestGuid(new UserInfo()));
        assertEquals(1, server.received().size());
    }

    @Test
    public void requestGuidIsBusyInFlightAndRetriesAfterAnEmptyGuid() throws Exception {
        // Holds back the first login's reply, so requestGuid can be called while that login is
        // still in flight.
        CountDownLatch firstReply = new CountDownLatch(1);
        AtomicInteger logins = new AtomicInteger();
        server.close();
        useServer(new StandInWupServer() {
            @Override
            protected d answer(d request) throws Exception {
                // Only the first login is scripted; later ones get the server's normal guid.
                if (logins.getAndIncrement() > 0) {
                    return super.answer(request);
                }
                firstReply.await();
                // An empty vGUID under stLoginRsp, which the manager must not accept as a guid.
                LoginRsp empty = new LoginRsp();
                empty.vGUID = new byte[0];
                d reply = new d();
                reply.put("stLoginRsp", empty);
                return reply;
            }
        });
        manager = new QubeWupBaseManager(listener);
        manager.startup(context);
        // -1 means busy, because a guid request is already outstanding.
        assertEquals(-1, manager.requestGuid(new UserInfo()));

        firstReply.countDown();
        int[] reqId = new int[1];
        // Keeps calling until the first login completes; the call that succeeds sends a fresh
        // login and returns its id.
        waitFor(() -> (reqId[0] = manager.requestGuid(new UserInfo())) != -1);
        // Return codes in this test are -1 for busy, 0 for a guid already held, and an id above
        // 100 for a new login.
        assertTrue("the empty guid was not taken", reqId[0] > 100);

        assertArrayEquals(take(listener.guids), manager.getGuidBytes());
        // There are two logins in total: the one with the empty reply and the retry.
        assertEquals(2, server.received().size());
        assertEquals(0, manager.requestGuid(new UserInfo()));
    }

    @Test
    public void aCallersPacketReachesTheServerAndItsReplyTheListener() throws Exception {
        startAndAwaitGuid();

        // Even with arguments 7 and 8, the report is expected to carry model type 0 and oper type
        // 1.
        int reqId = manager.requestWupWithPacket(7, 8, packet("hello"));
        Object[] reply = take(listener.data);
        assertArrayEquals(new Object[]{0, reqId, 1, "echo"}, new Object[]{reply[0], reply[1], reply[2], reply[3]});
        // The server echoes the packet, so the text comes back unchanged.
        assertEquals("hello", d.decode((byte[]) reply[4]).get("text"));

        // A null packet is rejected with a negative id instead of being sent.
        assertTrue(manager.requestWupWithPacket(0, 0, null) < 0);
    }

    @Test
    public void releaseUnregistersAndClearsMemory() throws Exception {
        startAndAwaitGuid();
        manager.release();

        // With the guid cleared from memory, getGuid gives the hex of an empty array, which is "".
        assertEquals("", manager.getGuid());
        // release must also unregister the connectivity receiver.
        assertTrue(shadowOf(context).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        manager = null;
    }

    @Test
    public void testModeUsesTheTestProxyAndDebugModeLogs() throws Exception {
        QubeWupBaseManager.setTestMode(true);
        QubeWupBaseManager.setDebugMode(true);
        startAndAwaitGuid();

        // In test mode the login goes to this fixed address; the server sees it as an absolute
        // target because it arrived through the proxy settings.
        assertEquals("http://203.0.113.10:55555", server.received().get(0).target());
        // With debug mode on, WupLog output under the manager's tag is expected.
        assertTrue(ShadowLog.getLogsForTag("QubeWupBaseManager").size() > 0);
    }

    @Test
    public void connectivityChangeFetchesTheIpListUnlessTheScreenIsOff() throws Exception {
        startAndAwaitGuid();
        // If requestSeq is unchanged after the broadcast, no request was issued.
        int sent = QubeWupBaseManager.requestSeq;
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals("ignored while the screen is off", sent, QubeWupBaseManager.requestSeq);

        broadcast(Intent.ACTION_SCREEN_ON);
        connectWifiAndAwaitIpList();
        // Index 0 was the login, so the IP-list fetch is request 1.
        assertEquals("iplist", server.received().get(1).servantName());

        manager.requestWupWithPacket(0, 0, packet("direct"));
        take(listener.data);
        // A target of "/" means the request came directly, since a request routed through the
        // proxy settings carries the full URL instead.
        assertEquals("the list's loopback entry is reached directly", "/", server.received().get(2).target());

        manager.release();
        // A new manager that gets no connectivity broadcast must still reach the stored list
        // entry.
        manager = new QubeWupBaseManager(listener);
        manager.startup(context);
        manager.requestWupWithPacket(0, 0, packet("again"));
        take(listener.data);
        assertEquals("/", server.received().get(3).target());
    }

    @Test
    public void threeRefusalsInARowMoveToTheNextProxy() throws Exception {
        // Binding a socket and then closing it leaves a loopback port that refuses connections.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        try (StandInWupServer next = new StandInWupServer()) {
            server.close();
            // an empty entry does not format and is passed over
            useServer(new StandInWupServer(List.of("", "127.0.0.1:" + closed.getLocalPort(), "127.0.0.1:" + next.getPort())));
            startAndAwaitGuid();
            connectWifiAndAwaitIpList();

            // Each refused connection reports I/O error -3 under its own request id.
            for (int i = 0; i < 3; i++) {
                int reqId = manager.requestWupWithPacket(0, 0, packet("refused"));
                Object[] error = take(listener.errors);
                assertArrayEquals(new Object[]{reqId, -3}, new Object[]{error[0], error[1]});
            }
            // After three refusals in a row, the index moves from the refused entry at 1 to the
            // next server at 2.
            waitFor(() -> manager.proxyIndex == 2);
            manager.requestWupWithPacket(0, 0, packet("moved"));
            take(listener.data);
            // next is on loopback, so it is reached directly and logs the request itself.
            assertEquals(1, next.received().size());
        }
    }

    @Test
    public void aRequestWithoutReplyTimesOutAfterThreeSeconds() throws Exception {
        // The backlog of 50 lets the TCP connect complete, but nothing ever accepts the connection
        // or writes a reply.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            server.close();
            useServer(new StandInWupServer(List.of("127.0.0.1:" + silent.getLocalPort())));
            startAndAwaitGuid();
            connectWifiAndAwaitIpList();

            long start = SystemClock.uptimeMillis();
            int reqId = manager.requestWupWithPacket(0, 0, packet("unanswered"));
            Object[] error = null;
            // Each round advances the shadow clock by 100 ms and polls for 20 ms of real time; the
            // loop gives up after 30 s of clock time.
            while (error == null && SystemClock.uptimeMillis() - start < 30_000) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                error = listener.errors.poll(20, TimeUnit.MILLISECONDS);
            }
            // A timeout reports code -4 with this fixed description.
            assertArrayEquals(new Object[]{reqId, -4, "network is timeout"}, error);
            // At least 3000 ms of shadow time must pass, for example 30 rounds of 100 ms before
            // the error arrives.
            assertTrue(SystemClock.uptimeMillis() - start >= 3000);
            // Closing the timed-out request must not surface later as a -3 error or as data.
            assertNull("the cancelled request reports nothing more", listener.errors.poll(500, TimeUnit.MILLISECONDS));
            assertTrue(listener.data.isEmpty());
        }
    }
}
