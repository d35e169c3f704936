/*
 * Runs once per data folder to switch the GPS panel's normal and compact layouts to the
 * equal-split frame texture. It copies each bundled frame image into the data folder's textures
 * tree, updates gps-panel.yml only where the frame still uses a default texture, saves it, and
 * then writes a marker file whose presence skips all later runs.
 */
package sk.dalsalio.hud.pack;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.hud.DalsalioHUD;

public final class GpsEqualFields {
    public static void install(final DalsalioHUD p) {
        Path root = p.getDataFolder().toPath();
        Path marker = root.resolve("gps-equal-fields-25.txt");
        if (Files.exists(marker)) return;
        try {
            Path layout = root.resolve("assets/hud/gps-panel.yml");
            YamlConfiguration config = YamlConfiguration.loadConfiguration(layout.toFile());
            for (boolean compact : new boolean[]{false, true}) {
                String suffix = compact ? "_compact" : "";
                String key = (compact ? "gps-compact" : "gps") + ".layers.";
                String texture = "assets/enorialshud/gps_frame" + suffix + "_equal_split.png";
                Path image = root.resolve("textures/" + texture);
                Files.createDirectories(image.getParent());
                // An image already present is left as it is.
                if (!Files.exists(image)) {
                    try (InputStream source = p.getResource("default/textures/" + texture)) {
                        if (source == null) throw new IOException("Missing GPS frame");
                        Files.copy(source, image);
                    }
                }
                String current = config.getString(key + "frame-split.texture.path", "");
                // Preserve local artwork/layout edits; only convert the previous
                // or current default texture.
                if (current.equals("assets/enorialshud/gps_frame" + suffix + "_split.png") || current.equals(texture)) {
                    config.set(key + "frame-split.texture.path", texture);
                    // Field x offsets for the equal split: 58 and 113 normally, 49 and 86 in
                    // compact.
                    config.set(key + "distance.offset.x", compact ? 49 : 58);
                    config.set(key + "height.offset.x", compact ? 86 : 113);
                }
            }
            config.save(layout.toFile());
            // The marker is written only after the layout is saved, so a failure before that
            // retries on the next run.
            Files.writeString(marker, "Equal GPS fields installed; subsequent layout edits are preserved.\n");
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot install equal GPS fields", exception);
        }
    }
}
