/*
 * Serves canned HTTP responses from a JDK HttpServer bound to a free port on loopback. Tests
 * register bodies with file, text or dynamic, build request URLs with url, and afterwards read
 * hits and bodies. The maps are concurrent because the handler runs on pool threads while the test
 * thread reads them. Each request is counted and its body stored before the path lookup, so a 404
 * or 416 still shows up in hits.
 */
package com.m3u8loader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * A local HTTP server on 127.0.0.1 for the download tests: fixed bodies by path, bodies made per request, Range
 * requests (206, or 416 when the range starts past the end), and 404 for anything else. Counts the requests per
 * path and keeps the last request body.
 */
public final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Fixed bodies by path; a path found here is served even if a supplier is also registered for
     * it.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Suppliers are called once per request on a server thread, so a supplier that blocks holds up
     * only that request.
     */
    private final Map<String, Supplier<String>> dynamic = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Request count per path, including HEAD probes, 404s and 416s.
     */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** The last request body received per path (e.g. a posted JSON). */
    public final Map<String, String> bodies = new ConcurrentHashMap<>();

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // merge adds one atomically, so concurrent requests to one path are all counted.
            hits.merge(path, 1, Integer::sum);
            bodies.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = files.get(path);
            if (body == null && dynamic.containsKey(path)) {
                // Supplier text is encoded as UTF-8 here, so range offsets below count bytes
                // rather than characters.
                body = dynamic.get(path).get().getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (types.containsKey(path)) {
                exchange.getResponseHeaders().add("Content-Type", types.get(path));
            }
            int status = 200;
            int from = 0;
            int to = body.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                // The limit of -1 keeps a trailing empty part, so "bytes=100-" splits into "100"
                // and "", and parts[1] always exists.
                String[] parts = range.substring(6).split("-", -1);
                from = Integer.parseInt(parts[0]);
                // For a 1000-byte body the last index is 999, so "bytes=1000-" is answered with
                // 416 and no body.
                if (from >= body.length) {
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                if (!parts[1].isEmpty()) {
                    // The end is clamped to the last byte: "bytes=0-4999" on a 1000-byte body
                    // sends 0-999 with Content-Range "bytes 0-999/1000".
                    to = Math.min(to, Integer.parseInt(parts[1]));
                }
                status = 206;
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            // The range is inclusive, so from 100 to 199 is 100 bytes.
            int length = to - from + 1;
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("Content-Length", "" + length);
                // A length of -1 tells HttpServer that no body follows; Content-Length is added by
                // hand so a HEAD probe still learns the size.
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, from, length);
                }
            }
            exchange.close();
        });
        // A request left unread (a header probe of a large body) must not hold up the next one.
        server.setExecutor(Executors.newCachedThreadPool());
        // start returns at once; requests are handled on the cached pool set just above.
        server.start();
    }

    /**
     * Returns this so registrations chain, as in file(...).text(...).
     */
    public TestServer file(String path, byte[] body, String contentType) {
        files.put(path, body);
        if (contentType != null) {
            types.put(path, contentType);
        }
        return this;
    }

    public TestServer text(String path, String body) {
        // Every body added this way is labelled with the HLS playlist type, segments and keys
        // included.
        return file(path, body.getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl");
    }

    public TestServer dynamic(String path, Supplier<String> body) {
        dynamic.put(path, body);
        return this;
    }

    public String url(String path) {
        // Built from the bound port, so tests never name a fixed port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** Deterministic bytes, different for each seed. */
    public static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The byte cast keeps the low 8 bits, so the pattern repeats every 256 bytes; with i =
            // 1 and seed 3 the byte is 34.
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
