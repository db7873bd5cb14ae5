/*
 * Local stand-in, not part of the app: one small server on this machine that plays the outside
 * servers the app calls (the card shop's order API, the app's own APIs, the postal-code search,
 * S3 and plain web pages). The run's hosts file (stubs/server/hosts) points those host names at
 * 127.0.0.1 and its trust store (stubs/server/trust.p12) trusts stubs/server/server.p12.
 * Requests are dispatched by their Host header; whatever no API claims is served as a plain file
 * from stubs/server/data/pages/<host>/<path>, or 404.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * ensureStarted brings up, once per JVM, an HTTPS and an HTTP server on loopback that share one
 * daemon thread pool and the handle method. handle picks S3Store, ShopApi, AppApi or the
 * postal-code search by the lowercased Host header without its port, falls back to page when none
 * of them claims the request, turns any exception into a 500 carrying the exception's text, and
 * closes the exchange in every case. The remaining helpers serve those APIs: form and query
 * decoding, response sending, random tokens and numbers, CSV seed files and a small JSON writer
 * and reader.
 */
public final class LocalServer {

    /** Read-only seed data (pages, S3 objects, zip.csv ...). */
    static final Path DATA = Paths.get(System.getProperty("localserver.data", "stubs/server/data"));
    /** Writable run-time folder (objects put to S3, uploaded images, mails sent). */
    static final Path WORK = Paths.get(System.getProperty("localserver.work", "target"));
    static final String KEYSTORE = System.getProperty("localserver.keystore", "stubs/server/server.p12");
    static final ZoneId JST = ZoneId.of("Asia/Tokyo");
    static final SecureRandom RANDOM = new SecureRandom();
    /** -Dlocalserver.log=true prints one line per request. */
    private static final boolean LOG = Boolean.getBoolean("localserver.log");

    private static boolean started;

    private LocalServer() {
    }

    /**
     * Binds https on 127.0.0.1:443 and http on 127.0.0.1:80 once per JVM. The servers are started
     * from a daemon thread so that their dispatcher threads are daemons too.
     */
    public static synchronized void ensureStarted() {
        if (started) {
            return;
        }
        final Throwable[] failure = {null};
        Thread starter = new Thread(() -> {
            try {
                start();
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "localserver-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw new IllegalStateException("local server did not start", failure[0]);
        }
        started = true;
    }

    /** Stops (true) or restarts (false) the S3 part only: while stopped it answers every request 503. */
    public static void setS3Stopped(boolean stopped) {
        S3Store.stopped = stopped;
    }

    private static void start() throws Exception {
        S3Store.seed();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "localserver");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the providers, and the JDK's TLS tables that this
        // server uses fail to initialise against Conscrypt's EC parameters: initialise them here,
        // once, without it (Robolectric adds Conscrypt only when the first test starts, after
        // @BeforeClass).
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider(conscrypt.getName());
        }
        try {
            ssl.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", LocalServer::handle);
            server.setExecutor(pool);
            server.start();
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            String host = host(ex);
            if (LOG) {
                System.out.println("[localserver] " + ex.getRequestMethod() + " " + host + ex.getRequestURI()
                        + " " + ex.getRequestHeaders().entrySet());
            }
            boolean handled = false;
            if (S3Store.serves(host)) {
                handled = S3Store.handle(ex, host);
            } else if (host.equals(ShopApi.HOST)) {
                handled = ShopApi.handle(ex);
            } else if (AppApi.HOSTS.contains(host)) {
                handled = AppApi.handle(ex);
            } else if (host.equals(AppApi.ZIP_HOST)) {
                handled = AppApi.handleZip(ex);
            }
            if (!handled) {
                page(ex, host);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "localhost";
        }
        host = host.toLowerCase(Locale.ROOT);
        int colon = host.lastIndexOf(':');
        return colon > 0 && !host.endsWith("]") ? host.substring(0, colon) : host;
    }

    /** Plain files: data/pages/<host>/<path>; a path ending in "/" means its index.html. */
    private static void page(HttpExchange ex, String host) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        if (path.endsWith("/")) {
            path += "index.html";
        }
        Path base = DATA.resolve("pages").resolve(host).normalize();
        Path file = base.resolve(path.substring(1)).normalize();
        if (!(method.equals("GET") || method.equals("HEAD")) || !file.startsWith(base) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", ("Not found: " + host + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        String ext = n.substring(n.lastIndexOf('.') + 1);
        switch (ext) {
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "json":
                return "application/json; charset=utf-8";
            case "txt":
            case "csv":
                return "text/plain; charset=utf-8";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "zip":
                return "application/zip";
            default:
                return "application/octet-stream";
        }
    }

    // ---- request and response helpers ----

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** Parses an application/x-www-form-urlencoded body. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        return parseQuery(new String(body(ex), StandardCharsets.UTF_8));
    }

    static Map<String, String> query(HttpExchange ex) {
        return parseQuery(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    /** Sends a complete response; a HEAD request gets the headers and Content-Length only. */
    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    static void sendJson(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json(value).getBytes(StandardCharsets.UTF_8));
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static String randomDigits(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append(RANDOM.nextInt(10));
        }
        return s.toString();
    }

    /** Reads a small CSV data file: one row per line, comma separated, '#' lines skipped. */
    static List<String[]> csv(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split(",", -1));
            }
        }
        return rows;
    }

    // ---- minimal JSON (objects as LinkedHashMap, arrays as List, numbers as Double) ----

    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        writeJson(b, v);
        return b.toString();
    }

    private static void writeJson(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        } else if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) {
                    b.append(',');
                }
                first = false;
                writeJson(b, String.valueOf(e.getKey()));
                b.append(':');
                writeJson(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) {
                    b.append(',');
                }
                first = false;
                writeJson(b, o);
            }
            b.append(']');
        } else {
            b.append(v);
        }
    }

    static Object parseJson(String s) {
        int[] pos = {0};
        return readJson(s, pos);
    }

    private static Object readJson(String s, int[] p) {
        skipSpace(s, p);
        char c = s.charAt(p[0]);
        if (c == '{') {
            p[0]++;
            Map<String, Object> m = new LinkedHashMap<>();
            skipSpace(s, p);
            if (s.charAt(p[0]) == '}') {
                p[0]++;
                return m;
            }
            while (true) {
                skipSpace(s, p);
                String key = (String) readJson(s, p);
                skipSpace(s, p);
                p[0]++; // ':'
                m.put(key, readJson(s, p));
                skipSpace(s, p);
                if (s.charAt(p[0]++) == '}') {
                    return m;
                }
            }
        }
        if (c == '[') {
            p[0]++;
            List<Object> list = new ArrayList<>();
            skipSpace(s, p);
            if (s.charAt(p[0]) == ']') {
                p[0]++;
                return list;
            }
            while (true) {
                list.add(readJson(s, p));
                skipSpace(s, p);
                if (s.charAt(p[0]++) == ']') {
                    return list;
                }
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            p[0]++;
            while (true) {
                char d = s.charAt(p[0]++);
                if (d == '"') {
                    return b.toString();
                }
                if (d == '\\') {
                    char e = s.charAt(p[0]++);
                    switch (e) {
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'n': b.append('\n'); break;
                        case 'r': b.append('\r'); break;
                        case 't': b.append('\t'); break;
                        case 'u':
                            b.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16));
                            p[0] += 4;
                            break;
                        default: b.append(e);
                    }
                } else {
                    b.append(d);
                }
            }
        }
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, p[0])) {
                p[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) {
            p[0]++;
        }
        return Double.valueOf(s.substring(start, p[0]));
    }

    private static void skipSpace(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) {
            p[0]++;
        }
    }

    /** A JSON number (or numeric text) as int; 0 when absent. */
    static int num(Object v) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String && ((String) v).matches("-?\\d+")) {
            return Integer.parseInt((String) v);
        }
        return 0;
    }
}
