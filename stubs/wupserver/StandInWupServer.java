/*
 * Stand-in for the WUP server (the proxy gateway), which can't be had here. A loopback HTTP
 * server: it decodes each POSTed packet and answers with a packet. Login gets a LoginRsp with a
 * new random 16-byte guid, or the request's guid when that is valid; the IP list gets an
 * IPListRsp with one JoinIPInfo per requested IP type for the request's APN, listing the
 * addresses the server was given (by default its own); any other servant gets its request back.
 * It reads requests on a plain ServerSocket, so a proxied request line with an empty path
 * ("POST http://wup.example:8080 HTTP/1.1") is served like any other.
 */
package wupserver;

import OPT.IPListRsp;
import OPT.JoinIPInfo;
import OPT.LoginRsp;
import OPT.UserInfo;

import com.qq.jce.wup.d;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInWupServer implements Closeable {
    /** A decoded request: the target of its request line and its servant name. */
    public record Received(String target, String servantName) {
    }

    private final ServerSocket serverSocket;
    private final List<String> addresses;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** Lists its own address in IP-list replies. */
    public StandInWupServer() throws IOException {
        this(null);
    }

    /** Lists the given "host:port" addresses in IP-list replies. */
    public StandInWupServer(List<String> addresses) throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        this.addresses = addresses != null ? addresses : List.of("127.0.0.1:" + getPort());
        startThread(this::acceptLoop);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The requests decoded so far, oldest first. */
    public List<Received> received() {
        return received;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private static void startThread(Runnable work) {
        Thread thread = new Thread(work, "StandInWupServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                startThread(() -> serve(client));
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring("content-length:".length()).trim());
                }
            }
            byte[] body = in.readNBytes(length);
            String status = "200 OK";
            byte[] reply;
            try {
                d request = d.decode(body);
                received.add(new Received(requestLine.length > 1 ? requestLine[1] : "", request.a_4()));
                reply = answer(request).a();
            } catch (Exception e) {
                status = "400 Bad Request";
                reply = new byte[0];
            }
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                    + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(reply);
            out.flush();
        } catch (IOException gone) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    /** The reply packet to a decoded request. */
    protected d answer(d request) throws Exception {
        d reply = new d();
        reply.setServantName(request.a_4());
        switch (String.valueOf(request.a_4())) {
            case "login":
                reply.put("stLoginRsp", login((UserInfo) request.get("stUserInfo")));
                return reply;
            case "iplist":
                reply.put("stIPListRsp", ipList(request));
                return reply;
            default:
                return request;
        }
    }

    private LoginRsp login(UserInfo user) {
        byte[] guid = user == null ? null : user.vGUID;
        if (guid == null || Arrays.equals(guid, new byte[guid.length])) {
            guid = new byte[16];
            random.nextBytes(guid);
        }
        LoginRsp rsp = new LoginRsp();
        rsp.vGUID = guid;
        return rsp;
    }

    private IPListRsp ipList(d request) {
        IPListRsp rsp = new IPListRsp();
        rsp.vJoinIPInfo = new ArrayList<>();
        for (Object ipType : (List<?>) request.get("ipTypes")) {
            JoinIPInfo info = new JoinIPInfo();
            info.eIPType = (Integer) ipType;
            info.eApnType = (Integer) request.get("apnType");
            info.vIPList = new ArrayList<>(addresses);
            rsp.vJoinIPInfo.add(info);
        }
        return rsp;
    }
}
