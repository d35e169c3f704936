/*
 * Moves a sibling folder named DalsalioAnchorHUD into the plugin's data folder when one exists,
 * then rewrites zip-path lines in config.yml that point into an EnorialsAnchorHUD directory.
 * Returns true on success and otherwise throws IllegalStateException. Before any move it refuses
 * symbolic links and refuses when both folders hold files.
 */
package sk.dalsalio.hud.access;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import sk.dalsalio.hud.DalsalioHUD;

public final class HudDataMigration {
    private HudDataMigration() {}

    public static boolean prepare(DalsalioHUD plugin) {
        Path target = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        Path source = target.getParent().resolve("DalsalioAnchorHUD");
        try {
            if (!Files.isDirectory(source)) {
                updateExportPath(target);
                return true;
            }
            if (Files.isSymbolicLink(source) || Files.isSymbolicLink(target)) {
                throw new IllegalStateException("Migrate linked HUD folders explicitly before starting the server.");
            }

            if (Files.exists(target)) {
                try (Stream<Path> entries = Files.list(target)) {
                    if (entries.findAny().isPresent()) {
                        throw new IllegalStateException("Both HUD data folders contain files. Merge the old and new folders before starting; nothing was overwritten.");
                    }
                }
                // An empty target directory is deleted first because Files.move without options
                // fails when the target already exists.
                Files.delete(target);
            }

            Files.move(source, target);
            updateExportPath(target);
            plugin.getLogger().info("Migrated existing HUD data to DalsalioHUD.");
            return true;
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot migrate HUD data to DalsalioHUD", exception);
        }
    }

    private static void updateExportPath(Path folder) throws IOException {
        Path config = folder.resolve("config.yml");
        if (!Files.isRegularFile(config)) return;

        String text = Files.readString(config);
        // Because .* is greedy, only the last EnorialsAnchorHUD segment on each zip-path line is
        // replaced, and only when a slash or backslash follows it. Example: "  zip-path:
        // plugins/EnorialsAnchorHUD/pack.zip" becomes "  zip-path: plugins/DalsalioHUD/pack.zip".
        String migrated = text.replaceAll("(?m)^(\\s*zip-path\\s*:.*)EnorialsAnchorHUD(?=[/\\\\])", "$1DalsalioHUD");
        if (!text.equals(migrated)) {
            Path backup = folder.resolve("config-before-name-migration.yml.bak");
            // The backup is written only once, so a later rewrite keeps the first copy.
            if (!Files.exists(backup)) Files.copy(config, backup);
            Files.writeString(config, migrated);
        }
    }
}
