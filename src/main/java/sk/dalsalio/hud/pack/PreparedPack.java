package sk.dalsalio.hud.pack;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import sk.dalsalio.common.pack.BetonQuestPack;
import sk.dalsalio.hud.compat.ClientRenderProfile;
import sk.dalsalio.hud.compat.PackProfile;
import sk.dalsalio.hud.util.CopyUtil;

/**
 * An immutable in-memory resource pack: the raw HUD build, converted for one client format, then combined with the
 * quest pack and the server's own packs. Its profile names the composition and the exact content.
 */
public final class PreparedPack {
    private final Map<String, byte[]> entries;
    private final Map<String, byte[]> visibleBars;
    private final ClientRenderProfile client;
    private final String name;
    /**
     * Computed lazily by profile(). It is volatile so a value computed on one thread is visible to
     * others. Threads that race compute the same string.
     */
    private volatile String digest;

    private PreparedPack(Map<String, byte[]> entries, Map<String, byte[]> visibleBars, ClientRenderProfile client,
                         String name) {
        // Copying into a TreeMap orders entries by path, so the digest and the ZIP entry order do
        // not depend on the caller's map order. The byte arrays themselves are shared, not copied.
        this.entries = Collections.unmodifiableMap(new TreeMap<>(entries));
        this.visibleBars = Collections.unmodifiableMap(new TreeMap<>(visibleBars));
        this.client = client;
        this.name = name;
    }

    /** Reads a built pack directory; the result is not yet converted for any client. */
    public static PreparedPack read(Path directory) throws IOException {
        // The base name is "hud" and the client stays null until forClient converts the pack.
        return new PreparedPack(files(directory), Map.of(), null, "hud");
    }

    private static Map<String, byte[]> files(Path directory) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(directory)) {
            for (Path file : walk.filter(Files::isRegularFile).toList()) {
                // Separators are turned into '/' so keys match ZIP entry names on every platform.
                files.put(directory.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        return files;
    }

    /** Writes this pack to the directory, converts it with PackProfile for the client and reads the result. */
    public PreparedPack forClient(Path directory, ClientRenderProfile profile) throws IOException {
        // Clearing the directory first keeps files from an earlier conversion out of the read-back
        // result.
        if (Files.exists(directory)) {
            CopyUtil.deleteDirectory(directory);
        }
        for (var entry : this.entries.entrySet()) {
            Path file = directory.resolve(entry.getKey());
            Files.createDirectories(file.getParent());
            Files.write(file, entry.getValue());
        }
        PackProfile.apply(directory, profile);
        // The converted pack starts without visible bars, and its name gains the client key, e.g.
        // "hud-" plus profile.key().
        return new PreparedPack(files(directory), Map.of(), profile, this.name + "-" + profile.key());
    }

    public PreparedPack withQuestPack(BetonQuestPack.Snapshot quests) throws IOException {
        // Without a quest pack the same instance is returned, so name and profile stay unchanged.
        if (!quests.present()) {
            return this;
        }
        return new PreparedPack(BetonQuestPack.merge(this.entries, quests), this.visibleBars, this.client,
                this.name + quests.key());
    }

    /** Merges the admin's server-resource-packs and the generated packs; the key names the result. */
    public PreparedPack withServerPacks(Path dataFolder, String key, Map<String, byte[]> visibleBars, boolean enabled,
                                        long maxUncompressedBytes, int maxFiles, Map<String, byte[]> generated)
            throws IOException {
        ServerResourcePacks.Result merged = ServerResourcePacks.merge(dataFolder, this.entries, visibleBars, enabled,
                maxUncompressedBytes, maxFiles, generated, this.client);
        return new PreparedPack(merged.entries(), merged.visibleBars(), this.client, key + merged.fingerprint());
    }

    /** Reuses the other pack's arrays for identical files, so packs of several clients hold shared files once. */
    public PreparedPack shareWith(PreparedPack other) throws IOException {
        PreparedPack shared = new PreparedPack(share(this.entries, other.entries),
                share(this.visibleBars, other.visibleBars), this.client, this.name);
        // Shared arrays are equal by content to the own ones, so the cached digest stays valid and
        // is not recomputed.
        shared.digest = this.digest;
        return shared;
    }

    private static Map<String, byte[]> share(Map<String, byte[]> own, Map<String, byte[]> other) {
        Map<String, byte[]> shared = new TreeMap<>();
        own.forEach((path, value) -> {
            byte[] same = other.get(path);
            // An array is reused only when the other pack has identical bytes at the same path;
            // otherwise the own array is kept.
            shared.put(path, same != null && Arrays.equals(same, value) ? same : value);
        });
        return shared;
    }

    /** The composition name plus a digest of the content: equal profiles are byte-identical packs. */
    public String profile() {
        String current = this.digest;
        if (current == null) {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                for (var entry : this.entries.entrySet()) {
                    sha.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
                    // The zero byte ends the path, and each file contributes a fixed 32-byte hash.
                    // Two different path/content lists therefore cannot feed the same byte stream.
                    sha.update((byte) 0);
                    sha.update(MessageDigest.getInstance("SHA-256").digest(entry.getValue()));
                }
                // Keeps 16 hex characters, which is 64 bits of the SHA-256.
                current = HexFormat.of().formatHex(sha.digest()).substring(0, 16);
            } catch (NoSuchAlgorithmException impossible) {
                throw new IllegalStateException(impossible);
            }
            this.digest = current;
        }
        return this.name + "-" + current;
    }

    public Map<String, byte[]> visibleBars() {
        return this.visibleBars;
    }

    public ClientRenderProfile client() {
        return this.client;
    }

    /** Writes the pack as a ZIP with fixed timestamps; replacements override or add files. */
    public void write(Path target, Map<String, byte[]> replacements) throws IOException {
        Map<String, byte[]> files = new TreeMap<>(this.entries);
        // A replacement wins over a pack entry with the same path.
        files.putAll(replacements);
        // The ZIP is written to a sibling ".tmp" file and then moved over the target, so readers
        // never see a half-written pack.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            try (OutputStream output = Files.newOutputStream(temporary);
                 ZipOutputStream zip = new ZipOutputStream(output)) {
                for (var file : files.entrySet()) {
                    ZipEntry entry = new ZipEntry(file.getKey());
                    // A fixed timestamp means identical content always produces identical ZIP
                    // bytes.
                    entry.setTime(0L);
                    zip.putNextEntry(entry);
                    zip.write(file.getValue());
                    zip.closeEntry();
                }
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Removes the temporary file after a failed write. After a successful move it no
            // longer exists.
            Files.deleteIfExists(temporary);
        }
    }
}
