/*
 * Checks the ways the pack reaches clients and the guard that holds players until it loads. start
 * writes only config.yml and starts the server with its output captured, so each test picks a
 * delivery mode through that file: the built-in local host, a fixed URL served by a JDK HttpServer
 * in the test, a static export folder, or upload to a GitHub-like API on a local port. Each test
 * compares the SHA-1 sent with the pack against a SHA-1 of the bytes served or written, using
 * sha1. Every server a test starts is stopped in its finally block.
 */
package sk.dalsalio.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import com.github.standin.GitHubStandIn;
import com.sun.net.httpserver.HttpServer;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J11: single-pack and managed delivery (local host, static export, GitHub upload) and the pack-load guard. */
class PackDeliveryTest {
    @TempDir
    Path folder;
    /**
     * Collects server output; it also serves as the failure message when no pack was sent.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private CraftServer start(String config) throws Exception {
        Path data = folder.resolve("plugins/DalsalioHUD");
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), config);
        return TestServer.start(folder, new PrintStream(log, true, StandardCharsets.UTF_8));
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed again so the plugin's
     * host can bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Lower-case hex SHA-1, the form in which the sent pack hash is compared.
     */
    private static String sha1(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    @Test
    void localHostServesThePackAndTheHudAttachesOnceLoaded() throws Exception {
        int port = freePort();
        // base-url and the host port share the free port, so the sent URL points at the built-in
        // host.
        CraftServer server = start("resource-pack:\n  local:\n    enabled: true\n    base-url: http://127.0.0.1:" + port
                + "\n    host:\n      enabled: true\n      port: " + port + "\n");
        try {
            server.console("join Alice");
            server.console("join Bob");
            server.console("move Alice 5 65 5");
            // Alice has not loaded the pack, so the move is refused and her x stays at 0.5.
            assertEquals(0.5, server.player("Alice").getLocation().getX(), 0.01, "frozen while the pack is prepared");
            TestServer.awaitPack(server, "Alice");
            TestServer.awaitPack(server, "Bob");
            var pack = server.client("Alice").resourcePack();
            assertNotNull(pack, log.toString(StandardCharsets.UTF_8));
            // The URL is the host's generated path; it is fetched below and its bytes must hash to
            // the value sent.
            assertTrue(pack.b().startsWith("http://127.0.0.1:" + port + "/generated/"), pack.b());
            byte[] zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(pack.b())).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body();
            assertEquals(pack.c(), sha1(zip));
            // Until the pack loads every boss bar starts with " ["; only after the loaded status
            // and a few ticks does the health text appear.
            assertTrue(server.client("Alice").bossBars().stream().allMatch(bar -> bar.startsWith(" [")));
            server.console("pack Alice SUCCESSFULLY_LOADED");
            server.console("tick 3");
            assertTrue(server.client("Alice").bossBars().stream().anyMatch(bar -> bar.contains("20/20")),
                    server.client("Alice").bossBars().toString());
            // A failed download status kicks the player, so Bob is gone and the log records the
            // kick.
            server.console("pack Bob FAILED_DOWNLOAD");
            assertTrue(server.player("Bob") == null, "kicked on a failed status");
            assertTrue(log.toString(StandardCharsets.UTF_8).contains("Bob lost connection: kicked"));
        } finally {
            server.stop();
        }
    }

    @Test
    void singlePackIsExportedWithChecksumsAndVerifiedAgainstItsUrl() throws Exception {
        // Backlog of 4; the handler reads the plugin's exported zip on each request, so it serves
        // whatever was written last.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        Path zip = folder.resolve("plugins/DalsalioHUD/server-pack/DalsalioHUD-pack.zip");
        web.createContext("/pack.zip", exchange -> {
            byte[] body = Files.readAllBytes(zip);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        // The port actually bound, since 0 let the system choose.
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/pack.zip";
        CraftServer server = start("resource-pack:\n  url: " + url + "\n");
        try {
            server.console("join Alice op");
            TestServer.awaitPack(server, "Alice");
            String sums = Files.readString(zip.resolveSibling("SHA1SUMS.txt"));
            // SHA1SUMS.txt holds the hash, two spaces and the file name, the sha1sum layout.
            assertEquals(sha1(Files.readAllBytes(zip)) + "  DalsalioHUD-pack.zip\n", sums);
            assertTrue(Files.isRegularFile(zip.resolveSibling("SHA256SUMS.txt")));
            // The log line shows the URL was checked against the exported content and hash.
            assertTrue(log.toString(StandardCharsets.UTF_8).contains("Combined pack URL, content and hash verified."));
            assertEquals(url, server.client("Alice").resourcePack().b());
            server.console("pack Alice SUCCESSFULLY_LOADED");
            server.console("tick 3");
            assertTrue(server.client("Alice").bossBars().stream().anyMatch(bar -> bar.contains("20/20")));
            server.console("Alice: /enohud hud packcheck");
            // The packcheck answer may arrive later, so the chat is polled up to 30 seconds for
            // the delivery line.
            for (int second = 0; second < 30 && server.client("Alice").chat().stream()
                    .noneMatch(line -> line.startsWith("DalsalioHUD pack delivery: CONFIG_URL. Combined")); second++)
                server.console("wait 1");
            assertTrue(server.client("Alice").chat().contains(
                    "DalsalioHUD pack delivery: CONFIG_URL. Combined pack URL, content and hash verified."),
                    server.client("Alice").chat().toString());
        } finally {
            server.stop();
            web.stop(0);
        }
    }

    @Test
    void staticExportWritesThePacksForTheWebFolder() throws Exception {
        // static-url is the public base; the plugin writes the files for that folder under
        // hosting-export.
        CraftServer server = start("resource-pack:\n  static-url: http://127.0.0.1:9/web/\n");
        try {
            server.console("join Alice");
            TestServer.awaitPack(server, "Alice");
            String url = server.client("Alice").resourcePack().b();
            assertTrue(url.startsWith("http://127.0.0.1:9/web/generated/"), url);
            // The exported file is found by the last segment of the sent URL and must hash to the
            // value sent.
            Path exported = folder.resolve("plugins/DalsalioHUD/hosting-export/generated")
                    .resolve(url.substring(url.lastIndexOf('/') + 1));
            assertEquals(server.client("Alice").resourcePack().c(), sha1(Files.readAllBytes(exported)));
        } finally {
            server.stop();
        }
    }

    @Test
    void githubUploadPublishesTheSharedPackAndTheMainZip() throws Exception {
        // Port 0 lets it take a free port; files it receives are kept under the github folder,
        // where the checks read them.
        GitHubStandIn github = new GitHubStandIn(0, folder.resolve("github"));
        github.start();
        // The local host is turned off so the only URL offered is the upload's raw address.
        CraftServer server = start("resource-pack:\n  local:\n    enabled: false\nupload:\n  github:\n    enabled: true\n"
                + "    api-url: http://127.0.0.1:" + github.port() + "\n    repository: owner/packs\n    token: secret\n"
                + "    path: rp/DalsalioHUD-pack.zip\n");
        try {
            server.console("join Alice");
            TestServer.awaitPack(server, "Alice");
            var pack = server.client("Alice").resourcePack();
            assertNotNull(pack, log.toString(StandardCharsets.UTF_8));
            // The raw URL follows the repository, the main branch and the configured path's
            // folder, with shared packs under shared/.
            assertTrue(pack.b().startsWith("http://127.0.0.1:" + github.port() + "/raw/owner/packs/main/rp/shared/"),
                    pack.b());
            Path repo = folder.resolve("github/owner/packs/main/rp");
            // The shared pack is stored with its own SHA-1 as the file name.
            assertEquals(pack.c(), sha1(Files.readAllBytes(repo.resolve("shared/" + pack.c() + ".zip"))));
            // The main zip shows up later than the shared pack, so the test waits up to 30 seconds
            // for it.
            for (int second = 0; second < 30 && !Files.exists(repo.resolve("DalsalioHUD-pack.zip")); second++)
                server.console("wait 1");
            assertTrue(Files.isRegularFile(repo.resolve("DalsalioHUD-pack.zip")));
        } finally {
            server.stop();
            github.stop();
        }
    }
}
