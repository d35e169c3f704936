/*
 * Extracts a directory from the plugin's own JAR onto disk. Both public methods find the JAR from
 * the plugin class's code source and write each file under dirInJar/ to the matching relative
 * path. copyDirectoryFromJar only fills in absent files. syncDirectoryFromJar rewrites every file
 * and, when overwrite is set, then removes files in the managed top-level folders that the JAR no
 * longer contains.
 */
package sk.dalsalio.hud.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.plugin.java.JavaPlugin;

public final class ResourceCopier {
    private ResourceCopier() {
    }

    public static void copyDirectoryFromJar(JavaPlugin plugin, String dirInJar, Path targetDir) throws IOException {
        Path pluginJar = getPluginJarPath(plugin);

        try (JarFile jar = new JarFile(pluginJar.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Directory entries are skipped because each file's parent directories are created
                // from its own path.
                if (!entryName.startsWith(dirInJar + "/") || entry.isDirectory()) continue;

                // Example: with dirInJar "pack", the entry "pack/assets/a.png" becomes
                // "assets/a.png".
                String relative = entryName.substring(dirInJar.length() + 1);
                Path targetFile = targetDir.resolve(relative);
                Files.createDirectories(targetFile.getParent());

                // Existing files are left alone, so edits made on disk survive; REPLACE_EXISTING
                // matters only if the file appears between the check and the copy.
                if (!Files.exists(targetFile)) {
                    try (java.io.InputStream in = jar.getInputStream(entry)) {
                        Files.copy(in, targetFile, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    public static void syncDirectoryFromJar(JavaPlugin plugin, String dirInJar, Path targetDir, boolean overwrite) throws IOException {
        Path pluginJar = getPluginJarPath(plugin);
        HashSet<String> expected = new HashSet<>();

        try (JarFile jar = new JarFile(pluginJar.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (!entryName.startsWith(dirInJar + "/") || entry.isDirectory()) continue;

                // Backslashes become forward slashes so these names match the relativized paths
                // compared in deleteStaleManagedFiles.
                String relative = entryName.substring(dirInJar.length() + 1).replace('\\', '/');
                expected.add(relative);
                Path targetFile = targetDir.resolve(relative);

                Files.createDirectories(targetFile.getParent());
                // This copy is unconditional; the overwrite flag only controls the stale-file
                // cleanup after the loop.
                try (java.io.InputStream in = jar.getInputStream(entry)) {
                    Files.copy(in, targetFile, StandardCopyOption.REPLACE_EXISTING);
                }
            }

            if (overwrite) {
                deleteStaleManagedFiles(targetDir, expected);
            }
        }
    }

    /**
     * Deletes files in managed asset directories that are not expected in the new jar state,
     * then removes subdirectories left empty.
     * Only touches top-level entries that appear in the expected set.
     */
    private static void deleteStaleManagedFiles(Path targetDir, Set<String> expected) throws IOException {
        // Identify top-level managed directories
        HashSet<String> managedDirs = new HashSet<>();
        for (String relative : expected) {
            int slash = relative.indexOf('/');
            // Example: "textures/ui/a.png" yields "textures". A top-level file such as
            // "pack.mcmeta" yields itself, and walking that path visits only the file, which is
            // expected and kept.
            String topDir = slash > 0 ? relative.substring(0, slash) : relative;
            managedDirs.add(topDir);
        }

        for (String dir : managedDirs) {
            Path managedRoot = targetDir.resolve(dir);
            if (!Files.exists(managedRoot)) continue;

            try (Stream<Path> walk = Files.walk(managedRoot)) {
                // Reverse order lists children before their parents, so each directory is checked
                // for emptiness after its stale files are gone.
                List<Path> toDelete = walk.sorted(Comparator.reverseOrder()).toList();

                for (Path path : toDelete) {
                    if (Files.isRegularFile(path)) {
                        String relativePath = targetDir.relativize(path).toString().replace('\\', '/');
                        if (!expected.contains(relativePath)) {
                            Files.deleteIfExists(path);
                        }
                    } else if (Files.isDirectory(path) && !path.equals(managedRoot)) {
                        // Delete empty subdirectories
                        try (Stream<Path> dirContents = Files.list(path)) {
                            // A directory is removed only when nothing is left in it. The managed
                            // root itself is excluded from deletion.
                            if (dirContents.findAny().isEmpty()) {
                                Files.deleteIfExists(path);
                            }
                        }
                    }
                }
            }
        }
    }

    private static Path getPluginJarPath(JavaPlugin plugin) throws IOException {
        try {
            // The JAR path comes from the code source location of the plugin's class; a location
            // URI that cannot be parsed is rethrown as an IOException.
            return Path.of(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException("Failed to resolve plugin jar path", e);
        }
    }
}
