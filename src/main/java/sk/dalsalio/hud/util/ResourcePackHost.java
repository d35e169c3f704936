/*
 * Runs an optional built-in HTTP server that hands out generated pack ZIPs from one directory.
 * start(hud) decides from config whether local hosting applies and checks the base URL and port.
 * It then delegates to start(directory, address), which binds a JDK HttpServer backed by a bounded
 * pool of four threads. Each request goes through serve, which answers only GET or HEAD for a flat
 * hexadecimal .zip name. The server and pool sit in static fields guarded by the class lock, and
 * close tears both down.
 */
package sk.dalsalio.hud.util;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sk.dalsalio.hud.DalsalioHUD;

/** Local HTTP host with at most four threads, serving generated packs only. */
public final class ResourcePackHost {

    private static HttpServer server;
    private static ThreadPoolExecutor executor;

    private ResourcePackHost() {
    }

    public static boolean enabled(DalsalioHUD hud) {
        // Local hosting applies only when single-pack mode and static hosting are both off and
        // both local flags are true.
        return (hud.singlePack() == null || !hud.singlePack().single())
                && !StaticPackHosting.enabled(hud)
                && hud.cfg().getBoolean("resource-pack.local.enabled", false)
                && hud.cfg().getBoolean("resource-pack.local.host.enabled", false);
    }

    public static Path directory(DalsalioHUD hud) {
        Path data = hud.getDataFolder().toPath().toAbsolutePath();
        if (StaticPackHosting.enabled(hud)) {
            return data.resolve("hosting-export/generated");
        }
        // Without local hosting, the path climbs to the data folder's grandparent and then adds
        // resource-pack/generated.
        return enabled(hud) ? data.resolve("pack-host/generated")
                : data.getParent().getParent().resolve("resource-pack/generated");
    }

    public static synchronized void start(DalsalioHUD hud) throws IOException {
        // Returns quietly when hosting is off or already running, so repeated setup calls do
        // nothing.
        if (!enabled(hud) || server != null) return;
        HostingOrigin.parse(hud.cfg().getString("resource-pack.local.base-url", ""));
        int port = hud.cfg().getInt("resource-pack.local.host.port", 25599);
        if (port < 1 || port > 65535) {
            throw new IOException("Invalid resource-pack.local.host.port");
        }
        start(directory(hud), new InetSocketAddress(
                hud.cfg().getString("resource-pack.local.host.bind-host", "127.0.0.1"), port));
        hud.getLogger().info("Resource pack HTTP host listening on port " + port);
    }

    static synchronized int start(Path directory, InetSocketAddress address)
            throws IOException {
        if (server != null) throw new IOException("Pack host is already running");
        Files.createDirectories(directory);
        // The root is resolved to its real path once, and request file names are resolved against
        // that fixed root.
        Path root = directory.toRealPath();
        HttpServer http = HttpServer.create(address, 32);
        // Four fixed threads and a queue of 64 bound the load, and AbortPolicy rejects further
        // tasks instead of growing the pool. Daemon threads do not keep the JVM alive.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 0L,
                TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), runnable -> {
                    Thread thread = new Thread(runnable, "Dalsalio-Pack-HTTP");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
        http.setExecutor(pool);
        http.createContext("/", exchange -> serve(exchange, root));
        try {
            http.start();
            server = http;
            executor = pool;
            // Returns the bound port, which differs from the requested one when port 0 lets the
            // system choose.
            return http.getAddress().getPort();
        } catch (RuntimeException failed) {
            // If the start fails, both the server and the pool are torn down and the static fields
            // stay null, so a later start can retry.
            http.stop(0);
            pool.shutdownNow();
            throw failed;
        }
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        // try-with-resources closes the exchange on every path, including the early error replies.
        try (exchange) {
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1L);
                return;
            }
            URI uri = exchange.getRequestURI();
            if (uri.getRawQuery() != null
                    || !uri.getRawPath().matches("/generated/[0-9a-f]{40}\\.zip")) {
                exchange.sendResponseHeaders(404, -1L);
                return;
            }
            Path file = root.resolve(uri.getRawPath().substring("/generated/".length()));
            // NOFOLLOW_LINKS here and on open refuses symbolic links inside the directory.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                exchange.sendResponseHeaders(404, -1L);
                return;
            }
            try (SeekableByteChannel channel = Files.newByteChannel(file,
                    StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                long length = channel.size();
                Headers headers = exchange.getResponseHeaders();
                headers.set("Content-Type", "application/zip");
                headers.set("Content-Length", Long.toString(length));
                headers.set("Cache-Control", "public, max-age=31536000, immutable");
                headers.set("X-Content-Type-Options", "nosniff");
                headers.set("ETag", '"' + file.getFileName().toString() + '"');
                // For HEAD, -1 means no body is sent, while the Content-Length header still
                // reports the file size.
                exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1L : length);
                if (method.equals("GET")) {
                    Channels.newInputStream(channel).transferTo(exchange.getResponseBody());
                }
            } catch (NoSuchFileException changed) {
                // The file vanished between the check and the open; nothing to send.
            }
        }
    }

    public static synchronized void close() {
        if (server != null) {
            // stop(0) closes at once without waiting for open exchanges, and shutdownNow then
            // interrupts any running handler threads.
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
