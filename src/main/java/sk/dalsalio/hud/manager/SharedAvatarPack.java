/*
 * Builds, caches and publishes one shared resource pack for each pair of base pack profile and
 * vanilla-bar visibility, returning its URL and raw SHA-1. A lookup tries the in-memory map first.
 * Next it tries an on-disk reference file that points to a locally hosted ZIP of the recorded
 * size. Only then does it rebuild the ZIP, hash it and publish it through the local host or a
 * GitHub upload, storing a new reference. The lock on the instance serialises these steps, so two
 * callers asking for the same key never build twice at once.
 */
package sk.dalsalio.hud.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.pack.PreparedPack;
import sk.dalsalio.hud.pack.VanillaBarPack;
import sk.dalsalio.hud.util.GitHubUploader;
import sk.dalsalio.hud.util.LocalPackPublisher;
import sk.dalsalio.hud.util.ResourcePackHost;

final class SharedAvatarPack {
    private final DalsalioHUD hud;
    /**
     * Keyed by profile plus "-hidden" or "-visible"; read and written only under the instance
     * lock.
     */
    private final Map<String, Entry> ready = new HashMap<>();

    SharedAvatarPack(DalsalioHUD hud) {
        this.hud = hud;
    }

    /**
     * Clears only memory; reference files on disk survive, so the next get can still reuse a
     * locally hosted ZIP.
     */
    synchronized void invalidate() {
        ready.clear();
    }

    synchronized Entry get(PreparedPack base, boolean hiddenVanilla) throws Exception {
        String key = base.profile() + (hiddenVanilla ? "-hidden" : "-visible");
        Entry cached = ready.get(key);
        if (cached != null) return cached;

        Path cacheDir = hud.getDataFolder().toPath().resolve("shared-pack-cache");
        Files.createDirectories(cacheDir);
        Path referenceFile = cacheDir.resolve(key + ".properties");

        // Disk reuse needs local hosting enabled, because the returned URL comes from the local
        // publisher for that hash.
        if (Files.isRegularFile(referenceFile)
                && hud.cfg().getBoolean("resource-pack.local.enabled", false)) {
            Properties reference = new Properties();
            try (InputStream in = Files.newInputStream(referenceFile)) {
                reference.load(in);
            }
            String sha1 = reference.getProperty("sha1", "");
            // Anything but 40 lowercase hex digits, including a missing property, skips reuse and
            // falls through to a rebuild.
            if (sha1.matches("[0-9a-f]{40}")) {
                Path zip = ResourcePackHost.directory(hud).resolve(sha1 + ".zip");
                // The hosted file must still have the recorded byte count; any mismatch rebuilds
                // rather than serving a changed file.
                if (Files.isRegularFile(zip)
                        && Long.toString(Files.size(zip)).equals(reference.getProperty("bytes"))) {
                    Entry entry = new Entry(LocalPackPublisher.urlForHash(hud, sha1),
                            HexFormat.of().parseHex(sha1), hiddenVanilla);
                    ready.put(key, entry);
                    return entry;
                }
            }
        }

        // Created inside the cache directory and removed by the outer finally, whether publishing
        // succeeds or throws.
        Path temporary = Files.createTempFile(cacheDir, "shared-", ".zip");
        try {
            base.write(temporary, VanillaBarPack.replacements(hud, hiddenVanilla, base));
            byte[] content = Files.readAllBytes(temporary);
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(content);
            String url = LocalPackPublisher.publish(hud, content);

            // Without a local host, upload next to the configured GitHub pack path.
            if (url == null) {
                String configuredUploadPath = hud.cfg().getString("upload.github.path", "rp/DalsalioHUD-pack.zip");
                // With the default "rp/DalsalioHUD-pack.zip", parent is "rp/" and the object goes
                // to "rp/shared/<sha1 hex>.zip"; a path without a slash gives "shared/<sha1
                // hex>.zip".
                int directoryEnd = configuredUploadPath.lastIndexOf('/');
                String parent = directoryEnd >= 0 ? configuredUploadPath.substring(0, directoryEnd + 1) : "";
                String objectPath = parent + "shared/" + HexFormat.of().formatHex(sha1) + ".zip";
                GitHubUploader.UploadResult remote = GitHubUploader.upload(hud, temporary.toFile(), objectPath);
                if (remote.success()) url = remote.rawUrl();
            }
            // A failed upload leaves url null, so nothing is cached or recorded and the caller
            // gets this exception.
            if (url == null || url.isBlank()) throw new IOException("No shared resource-pack host configured");

            Properties reference = new Properties();
            reference.setProperty("sha1", HexFormat.of().formatHex(sha1));
            reference.setProperty("bytes", Integer.toString(content.length));
            // Written to a temporary file first, then moved over the old reference, so a partial
            // write never replaces a good one.
            Path pendingReference = Files.createTempFile(cacheDir, "reference-", ".tmp");
            try {
                try (OutputStream out = Files.newOutputStream(pendingReference)) {
                    reference.store(out, "Shared HUD pack; independent of players and skins");
                }
                Files.move(pendingReference, referenceFile, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temporary path is gone; this only cleans up when
                // storing or moving failed.
                Files.deleteIfExists(pendingReference);
            }

            Entry entry = new Entry(url, sha1, hiddenVanilla);
            ready.put(key, entry);
            return entry;
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    record Entry(String url, byte[] hash, boolean hidden) {}
}
