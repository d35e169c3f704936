/*
 * Deletes default texture files that no configuration text mentions any more and whose SHA-256
 * still matches the value recorded in the bundled properties resource. Every .yml and .json file
 * under five data subfolders is read into one string, and each listed texture name is looked up in
 * it by plain substring search. A file is deleted only when it is unreferenced and unchanged.
 */
package sk.dalsalio.hud.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import sk.dalsalio.hud.DalsalioHUD;

/** Removes only unmodified default textures that the configuration no longer references. */
public final class ObsoleteArtwork {
    private ObsoleteArtwork() {}

    public static void clean(DalsalioHUD hud) throws IOException {
        Properties hashes = new Properties();
        try (InputStream in = hud.getResource("obsolete-textures.properties")) {
            // Without the bundled hash list, nothing is removed.
            if (in == null) return;
            hashes.load(in);
        }
        Path root = hud.getDataFolder().toPath();
        Path textures = root.resolve("textures").toAbsolutePath().normalize();
        StringBuilder references = new StringBuilder();
        for (String directory : List.of("assets", "layout", "popup", "display", "pack")) {
            Path dir = root.resolve(directory);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> files = Files.walk(dir)) {
                // A plain substring search means any text containing a name counts as a reference,
                // which keeps that file.
                for (Path file : files.filter(Files::isRegularFile)
                        .filter(p -> p.toString().endsWith(".yml") || p.toString().endsWith(".json"))
                        .toList()) references.append(Files.readString(file)).append('\n');
            }
        }
        int removed = 0;
        for (String name : hashes.stringPropertyNames()) {
            Path cached = textures.resolve(name).normalize();
            // Skips names that normalize to a path outside the textures folder, and names with no
            // file present.
            if (!cached.startsWith(textures) || !Files.isRegularFile(cached)) continue;
            // A numbered revision is kept while its base name is still referenced
            // but no base file exists.
            String base = name.replaceFirst("_\\d+\\.png$", ".png");
            // For example, arrow_2.png has the base arrow.png and is kept while arrow.png is
            // mentioned but absent from the folder.
            if (!base.equals(name) && !Files.isRegularFile(textures.resolve(base))
                    && references.indexOf(base) >= 0) continue;
            if (references.indexOf(name) >= 0) continue;
            try {
                String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(Files.readAllBytes(cached)));
                // A file whose content differs from the recorded hash has been edited and is kept.
                if (actual.equals(hashes.getProperty(name))) {
                    Files.delete(cached);
                    removed++;
                }
            } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
        }
        if (removed > 0) hud.getLogger().info("Removed " + removed + " obsolete default textures.");
    }
}
