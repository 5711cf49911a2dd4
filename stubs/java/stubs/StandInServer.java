// Stand-in base: the one local server behind the project's remote hosts (the SecLib collector, the identity
// server, the VFPre endpoints, the Tealium collector, the Adobe ID service). It listens on the code's own
// ports, 443 (TLS, with stubs/tls/standin.p12 chaining to the test CA stubs/tls/ca.pem) and 8084 (plain
// http), and hands each request to the stand-in registered for its Host name. stubs/hosts maps those
// names to 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final int HTTPS_PORT = 443;
    public static final int HTTP_PORT = 8084;
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** Robolectric loads this class once per sandbox: the servers and their routes live in the JVM's
     *  system properties, under JDK types only, so every sandbox shares them. */
    private static final String ROUTES = "stubs.StandInServer.routes";

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method, host, path, query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
            path = exchange.getRequestURI().getRawPath();
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query) + (body.length == 0 ? "" : " " + text());
        }
    }

    public static final class Reply {
        public final int status;
        public final byte[] body;
        public final Map<String, String> headers = new ConcurrentHashMap<>();

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            if (contentType != null) headers.put("Content-Type", contentType);
        }

        public static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private StandInServer() {}

    /** Registers the stand-in that answers for a host name of stubs/hosts, and starts the server once. */
    public static void register(String host, Handler handler) {
        routes().put(host, exchange -> serve(exchange, handler));
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, HttpHandler> routes() {
        Object existing = System.getProperties().get(ROUTES);
        if (existing != null) return (Map<String, HttpHandler>) existing;
        Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(stubsDir() + "/tls/standin.p12")) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            // Both servers listen on the loopback address only, so just clients on this machine
            // reach them, and only for names that stubs/hosts points here; the real hosts are
            // reached over the network.
            InetAddress address = InetAddress.getByName("localhost"); // as stubs/hosts maps it
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            HttpServer http = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
            for (HttpServer server : new HttpServer[] {https, http}) {
                server.createContext("/", exchange -> {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    HttpHandler route = routes.get(host == null ? "" : host.replaceFirst(":\\d+$", ""));
                    if (route != null) {
                        route.handle(exchange);
                    } else {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                    }
                });
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
            System.getProperties().put(ROUTES, routes);
            return routes;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    /** The list kept under key in the JVM's system properties, under JDK types, so every sandbox sees the same one. */
    @SuppressWarnings("unchecked")
    static <T> List<T> sharedList(String key) {
        return (List<T>) System.getProperties().computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** The stubs/ folder, whether the run starts in the project or elsewhere. */
    public static String stubsDir() {
        return System.getProperty("stubs.dir", "stubs");
    }

    private static void serve(HttpExchange exchange, Handler handler) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
            }
            Reply reply = handler.handle(new Request(exchange, body));
            reply.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (Exception e) {
            byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, message.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(message);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
