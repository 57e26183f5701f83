/*
 * Drives a QubeWupBaseManager end to end under Robolectric against a loopback StandInWupServer,
 * printing what each listener callback reports. The manager is started, then an echo packet is
 * sent, then a connectivity broadcast is delivered. Between the first steps the test blocks on a
 * semaphore that every callback releases once, so each step waits for one callback or ten seconds.
 * At the end it polls the server's list of decoded requests, then releases the manager and closes
 * the server.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import OPT.UserInfo;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.qq.jce.wup.d;
import com.tencent.remote.wup.QubeWupBaseManager;
import com.tencent.remote.wup.WupListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HexFormat;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import wupserver.StandInWupServer;

/**
 * A caller's part, run under Robolectric against the stand-in server, outside the test run:
 * mvn -B test -Dtest=WupExample
 */
@RunWith(RobolectricTestRunner.class)
public class WupExample {
    @Test
    public void run() throws Exception {
        try (StandInWupServer server = new StandInWupServer()) {
            // The manager's fixed gateway addresses reach the stand-in server through these.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

            Application app = RuntimeEnvironment.getApplication();
            // Marks the active network as an available, connected Wi-Fi link, so code that reads
            // ConnectivityManager sees the device online.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

            // Permits start at zero, so each tryAcquire blocks until some callback releases one.
            // Its boolean result is not checked, so a timeout simply lets the run carry on.
            Semaphore heard = new Semaphore(0);
            QubeWupBaseManager manager = new QubeWupBaseManager(new WupListener() {
                @Override
                public void onRequestError(int modelType, int reqId, int operType, Object extra, Object extra2, String servantName, int errorCode, String description) {
                    System.out.println("request " + reqId + " failed: " + errorCode + " " + description);
                    heard.release();
                }

                @Override
                public void onRequestData(int modelType, int reqId, int operType, Object extra, Object extra2, String servantName, byte[] data) {
                    try {
                        // Servant "echo" falls to the server's default branch, which returns the
                        // request itself, so "text" decodes back as "hello from the example".
                        System.out.println("reply to request " + reqId + " from " + servantName + ": " + d.decode(data).get("text"));
                    } catch (Exception e) {
                        System.out.println("reply to request " + reqId + " does not decode: " + e);
                    }
                    heard.release();
                }

                @Override
                public void onGuid(byte[] guid) {
                    System.out.println("guid: " + HexFormat.of().formatHex(guid));
                    heard.release();
                }

                @Override
                public UserInfo getUserInfo() {
                    return new UserInfo();
                }
            });

            manager.startup(app);
            heard.tryAcquire(10, TimeUnit.SECONDS);

            d packet = new d();
            packet.setServantName("echo");
            packet.setFuncName("say");
            packet.put("text", "hello from the example");
            System.out.println("sent request " + manager.requestWupWithPacket(0, 0, packet));
            heard.tryAcquire(10, TimeUnit.SECONDS);

            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Runs queued main-looper work, which is where Robolectric delivers the broadcast to
            // registered receivers.
            shadowOf(Looper.getMainLooper()).idle();
            // Polls every 20 ms, at most 100 times (about two seconds), until the server has
            // decoded three requests.
            for (int i = 0; i < 100 && server.received().size() < 3; i++) {
                Thread.sleep(20);
            }
            System.out.println("the server received: " + server.received());
            // Runs before try-with-resources closes the server socket.
            manager.release();
        }
    }
}
