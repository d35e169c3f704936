/*
 * Publishes a file to a GitHub repository through the contents REST API, reading every setting
 * from the upload.github config section. upload first GETs the file on the branch: a 200 gives the
 * stored blob sha, which is compared with a locally computed git blob hash so unchanged content is
 * skipped, while a 404 means the file is new. Otherwise it PUTs the Base64 content, with the old
 * sha when updating, and returns the download URL. Failures are logged and become the FAILED
 * result instead of being thrown.
 */
package sk.dalsalio.hud.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

/** Publishes pack ZIPs to a GitHub repository through the contents API (upload.github.*, off by default). */
public final class GitHubUploader {
    /**
     * success tells whether the branch now holds this content; rawUrl is the file's download URL,
     * null on failure.
     */
    public record UploadResult(boolean success, String rawUrl) { }

    private static final UploadResult FAILED = new UploadResult(false, null);

    private GitHubUploader() { }

    /** Uploads the pack to upload.github.path; true when the upload is disabled or succeeded. */
    public static boolean uploadIfEnabled(DalsalioHUD plugin, File file) {
        // A disabled upload counts as success, so callers that gate on this result carry on as if
        // no publishing were needed.
        if (!plugin.cfg().getBoolean("upload.github.enabled", false)) return true;
        UploadResult result = upload(plugin, file,
                plugin.cfg().getString("upload.github.path", "rp/DalsalioHUD-pack.zip"));
        if (result.success()) plugin.getLogger().info("Resource pack published on GitHub: " + result.rawUrl());
        return result.success();
    }

    /** Creates or updates the file at the repository path; an unchanged file is not uploaded again. */
    public static UploadResult upload(DalsalioHUD plugin, File file, String repoPath) {
        FileConfiguration config = plugin.cfg();
        if (!config.getBoolean("upload.github.enabled", false)) return FAILED;
        // Trailing slashes are stripped because the appended path starts with one; a base ending
        // in '/' would otherwise give a double slash.
        String api = config.getString("upload.github.api-url", "https://api.github.com").trim().replaceAll("/+$", "");
        String repository = config.getString("upload.github.repository", "").trim();
        String branch = config.getString("upload.github.branch", "main").trim();
        String token = config.getString("upload.github.token", "").trim();
        // Leading slashes are removed so that /rp/pack.zip and rp/pack.zip name the same
        // repository file.
        String path = repoPath.trim().replaceAll("^/+", "");
        try {
            // The repository must be exactly owner/name built from letters, digits, '_', '.' and
            // '-'; config problems are thrown as IOException so they reach the same warning as
            // network failures.
            if (!repository.matches("[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+") || branch.isEmpty() || token.isEmpty())
                throw new IOException("Set upload.github.repository (owner/name), upload.github.branch and upload.github.token");
            // Splitting with limit -1 keeps trailing empty parts, so 'rp/' and 'rp//a.zip' are
            // rejected, as are '.' and '..' segments.
            if (path.isEmpty() || Arrays.stream(path.split("/", -1))
                    .anyMatch(part -> part.isEmpty() || part.equals(".") || part.equals("..")))
                throw new IOException("Invalid repository path: " + repoPath);
            // Each segment is encoded on its own so the slashes stay separators; URLEncoder writes
            // a space as '+', which is turned into %20 for a URL path.
            String contents = api + "/repos/" + repository + "/contents/" + Arrays.stream(path.split("/"))
                    .map(part -> URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"))
                    .collect(Collectors.joining("/"));
            byte[] data = Files.readAllBytes(file.toPath());
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

            // The lookup pins the branch with ref, so the sha compared and later sent belongs to
            // that branch's copy.
            HttpResponse<String> existing = client.send(request(contents + "?ref="
                    + URLEncoder.encode(branch, StandardCharsets.UTF_8), token).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            String sha = null;
            if (existing.statusCode() == 200) {
                JsonObject current = JsonParser.parseString(existing.body()).getAsJsonObject();
                sha = current.get("sha").getAsString();
                // Identical stored content skips the PUT and returns the existing download URL.
                if (sha.equals(blobSha(data))) return new UploadResult(true, current.get("download_url").getAsString());
            } else if (existing.statusCode() != 404) {
                throw new IOException("GitHub answered HTTP " + existing.statusCode() + " for " + path + ": "
                        + message(existing.body()));
            }

            JsonObject body = new JsonObject();
            body.addProperty("message", "Update " + path);
            body.addProperty("content", Base64.getEncoder().encodeToString(data));
            body.addProperty("branch", branch);
            // Updating an existing file requires its current sha; without one the PUT creates a
            // new file.
            if (sha != null) body.addProperty("sha", sha);
            HttpResponse<String> stored = client.send(request(contents, token)
                    .PUT(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The contents API answers 200 for an update and 201 for a creation.
            if (stored.statusCode() != 200 && stored.statusCode() != 201)
                throw new IOException("GitHub upload of " + path + " failed with HTTP " + stored.statusCode() + ": "
                        + message(stored.body()));
            return new UploadResult(true, JsonParser.parseString(stored.body()).getAsJsonObject()
                    .getAsJsonObject("content").get("download_url").getAsString());
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the calling thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
            return FAILED;
        } catch (IOException | RuntimeException failure) {
            plugin.getLogger().warning("GitHub upload failed: " + failure.getMessage());
            return FAILED;
        }
    }

    /**
     * Shared by both calls: the token as a Bearer credential, GitHub's JSON media type, a pinned
     * API version and a User-Agent, which the API requires; each request may take up to 120
     * seconds.
     */
    private static HttpRequest.Builder request(String uri, String token) {
        return HttpRequest.newBuilder(URI.create(uri))
                .timeout(Duration.ofSeconds(120))
                .header("Accept", "application/vnd.github+json")
                .header("Authorization", "Bearer " + token)
                .header("X-GitHub-Api-Version", "2022-11-28")
                .header("User-Agent", "DalsalioHUD");
    }

    /** Git's blob hash, which the contents API reports as the file's sha. */
    private static String blobSha(byte[] data) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // The hash covers the header "blob <length>" and a NUL byte, then the data; for
            // example 3 bytes of data are preceded by "blob 3" and a NUL, all fed to SHA-1.
            sha.update(("blob " + data.length + "\0").getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(sha.digest(data));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Pulls the error's message field from a JSON body; a body that is not such JSON is returned
     * cut to its first 200 characters.
     */
    private static String message(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject().get("message").getAsString();
        } catch (RuntimeException unreadable) {
            return body.length() > 200 ? body.substring(0, 200) : body;
        }
    }
}
