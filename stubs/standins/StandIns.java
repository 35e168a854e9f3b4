/*
 * Stand-in for the two servers that the player talks to and that can't be had here:
 * - the app's backend, https://service.example on port 443: GET /api/auth/play-token issues a
 *   play token to any holder of a kv_session cookie (sign-in is not rebuilt: any session counts
 *   as signed in), POST /api/err takes an error report;
 * - the media host, media-host.example on port stub.media.port (8080): files of stubs/media, for
 *   holders of a play token that the backend issued.
 * Started in the JVM of the tests and of PlayerLauncher; stubs/hosts points the names at this
 * machine, and the build makes the backend's self-signed certificate under target/stubs.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    /** Seconds that an issued play token lives (setting stub.ttl, 12 h by default). */
    private static final long TTL = Long.getLong("stub.ttl", 12 * 3600L);
    /** Play tokens issued, oldest first. */
    public static final List<String> tokens = new CopyOnWriteArrayList<>();
    /** Bodies of the error reports received, oldest first. */
    public static final List<String> reports = new CopyOnWriteArrayList<>();
    /** Requests that the two received, oldest first. */
    public static final List<Request> requests = new CopyOnWriteArrayList<>();

    public static final class Request {
        public final String host;
        public final String path;
        /** Header names in lower case, first value of each. */
        public final Map<String, String> headers;

        Request(String host, String path, Map<String, String> headers) {
            this.host = host;
            this.path = path;
            this.headers = headers;
        }

        @Override
        public String toString() {
            return host + path + " " + headers;
        }
    }

    private static final Pattern SESSION = Pattern.compile("(^|;)\\s*kv_session=[^;]+");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static boolean started;

    private StandIns() {}

    public static synchronized void start() throws Exception {
        if (started) return;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpsServer backend = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        backend.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        backend.createContext("/api/auth/play-token", StandIns::playToken);
        backend.createContext("/api/err", StandIns::err);
        HttpServer media = HttpServer.create(
                new InetSocketAddress(loopback, Integer.getInteger("stub.media.port", 8080)), 0);
        Path root = Paths.get(System.getProperty("stub.media", "stubs/media")).toAbsolutePath();
        media.createContext("/", ex -> media(ex, root));
        for (HttpServer s : new HttpServer[] {backend, media}) {
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        started = true;
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = System.getProperty("stub.storepass", "stand-in").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(
                Paths.get(System.getProperty("stub.keystore", "target/stubs/server.p12")))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void playToken(HttpExchange ex) throws IOException {
        String cookie = record(ex).headers.get("cookie");
        if (!ex.getRequestMethod().equals("GET")) {
            send(ex, 405, "", "text/plain");
        } else if (cookie == null || !SESSION.matcher(cookie).find()) {
            send(ex, 401, "{\"error\":\"no session\"}", "application/json");
        } else {
            byte[] raw = new byte[16];
            RANDOM.nextBytes(raw);
            String token = HexFormat.of().formatHex(raw);
            tokens.add(token);
            send(ex, 200, "{\"token\":\"" + token + "\",\"ttl\":" + TTL + "}", "application/json");
        }
    }

    private static void err(HttpExchange ex) throws IOException {
        record(ex);
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, "", "text/plain");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        reports.add(body);
        System.out.println("stand-in backend: /api/err " + body);
        send(ex, 204, "", "application/json");
    }

    private static Request record(HttpExchange ex) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Map<String, String> headers = new HashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
        Request r = new Request(host, ex.getRequestURI().getPath(), headers);
        requests.add(r);
        return r;
    }

    private static void media(HttpExchange ex, Path root) throws IOException {
        Request r = record(ex);
        if (r.host.equals("media-host.example") || r.host.endsWith(".media-host.example")) {
            String token = r.headers.get("x-kv-play");
            if (token == null || !tokens.contains(token)) {
                send(ex, 403, "forbidden", "text/plain");
                return;
            }
        }
        Path file = root.resolve(r.path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, "not found", "text/plain");
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".vtt") ? "text/vtt" : "video/mp2t";
        byte[] data = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        try (var out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (var out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
