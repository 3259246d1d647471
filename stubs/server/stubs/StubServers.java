/*
 * STAND-IN for the SDK's servers, which cannot be had here. One local HTTP server answers every
 * name the SDK uses, by path: the JVM's http.proxyHost/http.proxyPort point the code's fixed URLs
 * at it (see pom.xml), so the URLs in the code stay as they are. For https URLs the JVM's
 * https.proxyHost/https.proxyPort point at a tunnel here that takes CONNECT and passes the bytes
 * to the same handler served over TLS, with a certificate the build makes (stub.keystore), which
 * the tests' JVM trusts.
 *   /GetLiveAccess   the access server: the SDK's publish licence check, over https only. This
 *                    stand-in ALWAYS refuses (retcode 403 and a message); it keeps each request
 *                    it was asked.
 *   /get_device_info the device-info server: answers the posted brand and model from
 *                    stubs/data/devices.json; an unlisted device gets config_from_cloud 0. It
 *                    keeps each request it was asked.
 *   /report          the report server: keeps each report query it receives.
 *   /GetVideoInfo    the player's video-info server: answers domain and file_path from
 *                    stubs/data/videos.json; an unknown video gets a non-zero retcode and errMsg.
 *                    It keeps each request it was asked.
 *   GET /received/<name> (GetLiveAccess, get_device_info, report, GetVideoInfo): what was kept, one a line.
 * It starts with the test run (a JUnit RunListener named in pom.xml) and stops after it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers extends RunListener {
    private static HttpServer server;
    private static HttpsServer tlsServer;
    private static ServerSocket tunnel;
    private static final Map<String, List<String>> received = new ConcurrentHashMap<>();

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null) {
            server.stop(0);
            tlsServer.stop(0);
            try {
                tunnel.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
    }

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServers::handle);
        server.start();

        SSLContext tls = tlsContext();
        // Made now, before Robolectric puts its Conscrypt provider first, so that the JDK's TLS
        // classes set themselves up with the JDK's own providers.
        tls.createSSLEngine();
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        tlsServer.createContext("/", StubServers::handle);
        tlsServer.start();
        tunnel = new ServerSocket(Integer.parseInt(System.getProperty("https.proxyPort")), 50,
                InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(StubServers::acceptTunnels, "stub-tunnel");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static SSLContext tlsContext() throws Exception {
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            char[] password = System.getProperty("stub.keystore.password").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        }
    }

    /** Each CONNECT gets "200" and then a pipe both ways to the TLS server, whatever host it names. */
    private static void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> openTunnel(client), "stub-tunnel-pipe").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static void openTunnel(Socket client) {
        try (Socket clientSocket = client;
             Socket target = new Socket("127.0.0.1", tlsServer.getAddress().getPort())) {
            InputStream in = clientSocket.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = clientSocket.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread back = new Thread(() -> pipe(target, clientSocket), "stub-tunnel-back");
            back.start();
            pipe(clientSocket, target);
            back.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.startsWith("/received/")) {
                List<String> kept = received.getOrDefault(path.substring("/received/".length()), List.of());
                reply(exchange, 200, String.join("\n", kept));
            } else if (path.equals("/GetLiveAccess") && exchange instanceof HttpsExchange) {
                keep("GetLiveAccess", body);
                reply(exchange, 200, new JSONObject().put("retcode", 403)
                        .put("message", "publish refused by the stand-in access server").toString());
            } else if (path.equals("/get_device_info")) {
                keep("get_device_info", body);
                reply(exchange, 200, deviceInfo(new JSONObject(body)));
            } else if (path.equals("/report")) {
                keep("report", exchange.getRequestURI().getRawQuery());
                reply(exchange, 200, "ok");
            } else if (path.equals("/GetVideoInfo")) {
                keep("GetVideoInfo", body);
                reply(exchange, 200, videoInfo(new JSONObject(body)));
            } else {
                reply(exchange, 404, "no stand-in for " + path);
            }
        } catch (Exception e) {
            reply(exchange, 400, e.toString());
        }
    }

    private static void keep(String name, String request) {
        received.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(request);
    }

    private static String deviceInfo(JSONObject request) throws Exception {
        JSONObject devices = readData("devices.json");
        String key = request.optString("brand") + "/" + request.optString("model");
        JSONObject config = devices.optJSONObject(key);
        if (config == null) {
            return new JSONObject().put("retcode", 0).put("config_from_cloud", 0).toString();
        }
        return config.put("retcode", 0).toString();
    }

    private static String videoInfo(JSONObject request) throws Exception {
        JSONObject videos = readData("videos.json");
        String domain = request.getString("domain");
        JSONObject video = videos.optJSONObject(domain + "/" + request.getString("file_path"));
        if (video == null) {
            return new JSONObject().put("retcode", 404).put("errMsg", "video not found").toString();
        }
        return video.put("retcode", 0).put("domain", domain).toString();
    }

    private static JSONObject readData(String name) throws Exception {
        String folder = System.getProperty("stub.data", "stubs/data");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(folder, name)), StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
