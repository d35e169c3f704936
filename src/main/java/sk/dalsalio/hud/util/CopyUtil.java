package sk.dalsalio.hud.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public final class CopyUtil {
    private CopyUtil() { }

    /** Deletes the directory with everything below it, deepest entries first. */
    public static void deleteDirectory(Path directory) throws IOException {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(directory)) {
            // A parent path sorts before its children, so reverse order deletes deeper entries
            // first. Files.delete fails on a directory that is not empty.
            paths = walk.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path path : paths) {
            Files.delete(path);
        }
    }

    /** Copies the tree into the target, merging with what is there and replacing files of the same path. */
    public static void copyDirectory(Path source, Path target) throws IOException {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(source)) {
            paths = walk.toList();
        }
        for (Path path : paths) {
            // Resolving the relative path as a string lets the source and target sit on different
            // file systems.
            Path destination = target.resolve(source.relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(destination);
            } else {
                // Creates the parent for a file even when the walk has not produced its directory
                // in the target.
                Files.createDirectories(destination.getParent());
                Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
