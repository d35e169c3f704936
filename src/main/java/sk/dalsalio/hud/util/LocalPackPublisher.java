/*
 * Publishes resource pack bytes under a file name taken from their SHA-1 hex digest and returns
 * the matching download URL. The public entry returns null when a single-pack delivery mode is
 * set, hosting setup is not ready, or neither static hosting nor local hosting is enabled.
 * Otherwise it hashes the bytes, builds the URL, starts the host and writes the file into the
 * host's directory.
 */
package sk.dalsalio.hud.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;

import sk.dalsalio.hud.DalsalioHUD;

/**
 * Publishes resource packs under their SHA-1 name for local or static hosting.
 */
public final class LocalPackPublisher {
    private LocalPackPublisher() {}

    /** Hashes, persists and starts serving the pack; returns its URL, or null when not published. */
    public static String publish(DalsalioHUD hud, File file) throws Exception {
        return publish(hud, Files.readAllBytes(file.toPath()));
    }

    /** Hashes, persists and starts serving the pack; returns its URL, or null when not published. */
    public static String publish(DalsalioHUD hud, byte[] packData) throws Exception {
        if (hud.singlePack() != null && hud.singlePack().single()) return null;
        if (!PackHostingSetup.ready()) return null;
        if (!StaticPackHosting.enabled(hud) && !hud.cfg().getBoolean("resource-pack.local.enabled", false)) return null;
        String hash = digest(packData);
        // The URL is built before the host starts, so a bad base URL fails before anything is
        // served or written.
        String url = urlForHash(hud, hash);
        ResourcePackHost.start(hud);
        publish(ResourcePackHost.directory(hud), packData, hash);
        return url;
    }

    /** Writes the pack under its hash name via a temporary file, reusing an intact existing copy. */
    static void publish(Path root, byte[] packData, String hash) throws Exception {
        Files.createDirectories(root);
        Path target = root.resolve(hash + ".zip");
        // The cheap size comparison comes first, so a copy of the wrong size is never hashed.
        if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                && Files.size(target) == packData.length && digest(target).equals(hash)) {
            return;
        }
        // Any other entry at the target, such as a symlink, a directory or a corrupted copy,
        // causes an error and is never overwritten.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Existing pack is not an intact regular file: " + target.getFileName());
        }
        // The temporary file lives in the target directory, so the rename stays within one
        // directory and readers never see a partly written zip.
        Path tmp = Files.createTempFile(root, "pack-", ".tmp");
        try {
            Files.write(tmp, packData);
            try {
                Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unavailable) {
                Files.move(tmp, target);
            } catch (FileAlreadyExistsException concurrent) {
                if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                        || !digest(target).equals(hash)) throw concurrent;
            }
        } finally {
            // Removes the temporary file when the move failed; after a successful move this does
            // nothing.
            Files.deleteIfExists(tmp);
        }
    }

    static String digest(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    static String digest(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[65536];
            // Streams the file in 64 KiB chunks until read returns -1, without following symlinks.
            for (int n; (n = in.read(buffer)) >= 0;) digest.update(buffer, 0, n);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    public static String urlForHash(DalsalioHUD hud, String hash) throws IOException {
        // The digest methods produce lowercase hex, so this check matters only for hashes given by
        // other callers.
        if (hash == null || !hash.matches("[0-9a-f]{40}"))
            throw new IOException("Invalid resource pack SHA-1");
        String base = StaticPackHosting.enabled(hud) ? StaticPackHosting.base(hud)
                : HostingOrigin.parse(hud.cfg().getString("resource-pack.local.base-url", ""));
        return base + "/generated/" + hash + ".zip";
    }
}
