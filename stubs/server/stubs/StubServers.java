/*
 * STAND-IN SERVERS for tests and the start command: one HTTPS server on the loopback address
 * (system property stub.ip, default 127.0.0.1), port 443, answering for the hosts that the app
 * names (license.example, trippilot.example, service.example; see stubs/hosts). It replaces the
 * licence server (always refuses), the heatmap server (keeps each report) and the service server
 * (keeps feedback and push-token registrations). Not the real servers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {

    /*
     * Robolectric loads this class once per sandbox, so the server and what it kept live in the
     * JVM's system properties, where every sandbox sees the same objects. A kept request is
     * {host, path, body}.
     */
    public static final List<String[]> licenceChecks = kept("licence");
    public static final List<String[]> heatmapReports = kept("heatmap");
    public static final List<String[]> feedback = kept("feedback");
    public static final List<String[]> pushTokens = kept("push");

    @SuppressWarnings("unchecked")
    private static List<String[]> kept(String name) {
        return (List<String[]>) System.getProperties().computeIfAbsent("stubs.kept." + name, k -> new CopyOnWriteArrayList<String[]>());
    }

    /** Starts the server once per JVM; later calls only clear what was kept. */
    public static synchronized void start() throws Exception {
        licenceChecks.clear(); heatmapReports.clear(); feedback.clear(); pushTokens.clear();
        if (System.getProperties().get("stubs.server") != null) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-servers.p12"))) {
            ks.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "stubpass".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.createContext("/", StubServers::handle);
        s.start();
        System.getProperties().put("stubs.server", s);
    }

    public static synchronized void stop() {
        Object s = System.getProperties().remove("stubs.server");
        if (s != null) ((HttpsServer) s).stop(0);
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] r = {host, path, body};
        int status = 200;
        String answer;
        if (host.equals("license.example") && path.equals("/api/renew-enforcement.php")) {
            licenceChecks.add(r);
            answer = "{\"ok\":true,\"valid\":false,\"status\":\"expired\",\"message\":\"Licența nu este activă.\","
                    + "\"renew_url\":\"https://license.example/renew\"}";
        } else if (host.equals("trippilot.example") && path.equals("/api/heatmap/report.php")) {
            heatmapReports.add(r);
            answer = "{\"ok\":true,\"report_id\":" + heatmapReports.size() + "}";
        } else if (host.equals("service.example") && (path.equals("/api/feedback-submit.php") || path.equals("/feedback.php"))) {
            feedback.add(r);
            answer = "{\"ok\":true,\"feedback_id\":" + feedback.size() + "}";
        } else if (host.equals("service.example") && path.equals("/api/fcm-register.php")) {
            pushTokens.add(r);
            answer = "{\"ok\":true}";
        } else {
            status = 404;
            answer = "{\"ok\":false,\"error\":\"not_found\"}";
        }
        byte[] b = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
