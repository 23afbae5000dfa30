/*
 * STAND-IN for the ad server and the CDN, which are servers that can't be had here.
 *
 * One small HTTP server that the JVM reaches as its HTTP proxy, so that the SDK's fixed URLs
 * (hosts under .example) come here: run a program with -Dhttp.proxyHost=localhost
 * -Dhttp.proxyPort=PORT. GET /ad?pub_id=X answers with the VAST file data/ad/X.xml; any other
 * path answers with the file kept under that path in data/. Both answer 404 when there is no
 * such file. Every request's path is counted in hits, so that tracking calls can be seen, and
 * printed.
 *
 * Run on its own: java stubs/server/adserver/AdServer.java PORT [DATA_DIR]
 * (DATA_DIR defaults to stubs/server/data). The tests start it in their own JVM.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdServer {
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final Path data;

    private AdServer(HttpServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    public static AdServer start(int port, Path data) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        AdServer adServer = new AdServer(httpServer, data);
        httpServer.createContext("/", adServer::handle);
        httpServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "AdServer");
            thread.setDaemon(true);
            return thread;
        }));
        httpServer.start();
        return adServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** How many requests came for this path. */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // Proxy requests carry the full URL, but only the path is used, so every host shares one
        // data folder, unlike separate real servers.
        String path = uri.getPath();
        hits.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
        Path file = "/ad".equals(path) ? data.resolve("ad").resolve(parameter(uri.getRawQuery(), "pub_id") + ".xml")
                : data.resolve(path.substring(1));
        byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        System.out.println("AdServer: " + (body != null ? 200 : 404) + " GET " + uri);
        // Answers with status and length only, without the Content-Type header a real server sends
        // with media.
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        AdServer adServer = start(Integer.parseInt(args[0]), data);
        System.out.println("AdServer: serving " + data.toAbsolutePath() + " on port " + adServer.getPort());
    }
}
