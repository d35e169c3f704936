// Stand-in for the GitHub REST API: the contents calls DalsalioHUD's GitHubUploader makes, storing uploads on disk.
package com.github.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves GET and PUT /repos/{owner}/{repo}/contents/{path}[?ref=branch] and the raw download URL
 * /raw/{owner}/{repo}/{branch}/{path}. Files live below the storage folder as {owner}/{repo}/{branch}/{path}.
 * Run: java com.github.standin.GitHubStandIn [port=8089] [storage=github-standin]; point upload.github.api-url at it.
 */
public final class GitHubStandIn {
    private static final Pattern CONTENTS = Pattern.compile("/repos/([A-Za-z0-9_.-]+)/([A-Za-z0-9_.-]+)/contents/(.+)");
    private static final Pattern RAW = Pattern.compile("/raw/([A-Za-z0-9_.-]+)/([A-Za-z0-9_.-]+)/([^/]+)/(.+)");

    private final HttpServer server;
    private final Path storage;

    public GitHubStandIn(int port, Path storage) throws IOException {
        this.storage = storage.toAbsolutePath().normalize();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        this.server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        GitHubStandIn standIn = new GitHubStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                Path.of(args.length > 1 ? args[1] : "github-standin"));
        standIn.start();
        System.out.println("GitHub stand-in listening on http://127.0.0.1:" + standIn.port());
    }

    public void start() { server.start(); }
    public void stop() { server.stop(0); }
    public int port() { return server.getAddress().getPort(); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                route(exchange);
            } catch (RuntimeException failure) {
                send(exchange, 500, "{\"message\":\"" + failure.getClass().getSimpleName() + "\"}");
            }
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Matcher raw = RAW.matcher(path);
        if (raw.matches() && exchange.getRequestMethod().equals("GET")) {
            Path file = file(raw.group(1), raw.group(2), decode(raw.group(3)), decode(raw.group(4)));
            if (file == null || !Files.isRegularFile(file)) { send(exchange, 404, "{\"message\":\"Not Found\"}"); return; }
            byte[] data = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            return;
        }
        Matcher contents = CONTENTS.matcher(path);
        if (!contents.matches()) { send(exchange, 404, "{\"message\":\"Not Found\"}"); return; }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Every contents request here needs an Authorization header and gets 401 without one;
        // GitHub also serves public repositories without a token.
        if (auth == null || !auth.matches("(Bearer|token) \\S+")) { send(exchange, 401, "{\"message\":\"Requires authentication\"}"); return; }
        String owner = contents.group(1), repo = contents.group(2), name = decode(contents.group(3));
        if (exchange.getRequestMethod().equals("GET")) {
            String query = exchange.getRequestURI().getRawQuery();
            // Only a query starting with ref= picks the branch; otherwise this stub uses main,
            // whereas GitHub uses the repository's default branch.
            String branch = query != null && query.startsWith("ref=") ? decode(query.substring(4)) : "main";
            Path file = file(owner, repo, branch, name);
            // A folder gives 404 here, whereas GitHub lists a directory's entries.
            if (file == null || !Files.isRegularFile(file)) { send(exchange, 404, "{\"message\":\"Not Found\"}"); return; }
            // The JSON here has no base64 content or encoding fields, which GitHub includes for a
            // file.
            send(exchange, 200, describe(owner, repo, branch, name, Files.readAllBytes(file)));
        } else if (exchange.getRequestMethod().equals("PUT")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String content = field(body, "content"), branch = field(body, "branch"), sha = field(body, "sha");
            if (content == null || field(body, "message") == null) { send(exchange, 422, "{\"message\":\"Invalid request.\"}"); return; }
            if (branch == null) branch = "main";
            Path file = file(owner, repo, branch, name);
            if (file == null) { send(exchange, 422, "{\"message\":\"Invalid path\"}"); return; }
            boolean exists = Files.isRegularFile(file);
            if (exists && sha == null) { send(exchange, 422, "{\"message\":\"Invalid request. \\\"sha\\\" wasn't supplied.\"}"); return; }
            if (exists && !sha.equals(blobSha(Files.readAllBytes(file)))) { send(exchange, 409, "{\"message\":\"" + name + " does not match " + sha + "\"}"); return; }
            byte[] data = Base64.getMimeDecoder().decode(content);
            Files.createDirectories(file.getParent());
            Files.write(file, data);
            // The commit sha sent is the new blob's sha, not a commit hash as GitHub gives, and no
            // other commit fields are returned.
            send(exchange, exists ? 200 : 201, "{\"content\":" + describe(owner, repo, branch, name, data) + ",\"commit\":{\"sha\":\"" + blobSha(data) + "\"}}");
        } else {
            send(exchange, 405, "{\"message\":\"Method Not Allowed\"}");
        }
    }

    private Path file(String owner, String repo, String branch, String name) {
        Path file = storage.resolve(owner).resolve(repo).resolve(branch).resolve(name).normalize();
        return file.startsWith(storage.resolve(owner).resolve(repo).resolve(branch)) && !branch.contains("/") ? file : null;
    }

    private String describe(String owner, String repo, String branch, String name, byte[] data) {
        String base = "http://127.0.0.1:" + port();
        return "{\"name\":\"" + name.substring(name.lastIndexOf('/') + 1) + "\",\"path\":\"" + name + "\",\"sha\":\""
                + blobSha(data) + "\",\"size\":" + data.length + ",\"type\":\"file\",\"download_url\":\"" + base + "/raw/"
                + owner + "/" + repo + "/" + branch + "/" + name + "\"}";
    }

    private static String field(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replace("\\n", "\n").replaceAll("\\\\(.)", "$1") : null;
    }

    private static String decode(String value) { return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8); }

    private static String blobSha(byte[] data) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(("blob " + data.length + "\0").getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(sha.digest(data));
        } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }
}
