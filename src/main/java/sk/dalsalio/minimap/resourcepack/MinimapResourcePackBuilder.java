/*
 * Builds the plugin's generated resource-pack zip in the data folder from resources embedded in
 * the plugin jar. build reads and checks the GUI manifest first, then writes pack.mcmeta, the
 * shader files and the listed GUI files into a temporary zip. It then moves that zip over the
 * final file. GUI mode in the config turns on the GUI files and forces shaders on. Otherwise a
 * separate shader setting decides whether shaders are included, and the pack description names
 * whichever of the three modes was used.
 */
package sk.dalsalio.minimap.resourcepack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.config.Config;

public final class MinimapResourcePackBuilder {
    private static final String GENERATED_PACK_NAME = "DalsalioMinimap-pack-26.2-generated.zip";
    /**
     * Written as both min_format and max_format, so the pack declares exactly one format.
     */
    private static final int PACK_FORMAT_262 = 88;
    /**
     * Classpath paths. Each one is stored in the zip under assets/minecraft/ with the same
     * relative path.
     */
    private static final List<String> SHADER_RESOURCES = List.of(
            "shaders/core/entity.fsh",
            "shaders/core/entity.vsh",
            "shaders/core/text.fsh",
            "shaders/core/text.vsh",
            "shaders/include/minimap/fragment_main.glsl",
            "shaders/include/minimap/fragment_util.glsl",
            "shaders/include/minimap/vertex_main.glsl",
            "shaders/include/minimap/vertex_util.glsl"
    );
    private final DalsalioMinimap plugin;

    public MinimapResourcePackBuilder(DalsalioMinimap plugin) {
        this.plugin = plugin;
    }

    public Path build() throws IOException {
        Path output = plugin.getDataFolder().toPath().resolve("generated-resourcepack");
        Files.createDirectories(output);
        Path zip = output.resolve(GENERATED_PACK_NAME);
        Path temporary = output.resolve(GENERATED_PACK_NAME + ".tmp");
        // Clears a temporary file left by an earlier failed build, so the new stream starts from
        // an empty file.
        Files.deleteIfExists(temporary);
        boolean fullPack = Config.instance().resourcePack.guiMode();
        // Read before the zip is opened, so a bad manifest throws before the temporary file
        // exists.
        List<String> guiResources = fullPack ? guiResources() : List.of();
        try (ZipOutputStream zipStream = new ZipOutputStream(Files.newOutputStream(temporary), StandardCharsets.UTF_8)) {
            boolean includeShaders = fullPack || Config.instance().resourcePack.shouldIncludeShaders();
            // GUI mode wins over shader mode, and fallback mode means pack.mcmeta is the only
            // entry.
            String description = fullPack
                    ? "DalsalioMinimap generated resource pack (26.2, GUI mode)"
                    : includeShaders
                    ? "DalsalioMinimap generated resource pack (26.2, shader mode)"
                    : "DalsalioMinimap generated resource pack (26.2, fallback mode)";
            writeText(zipStream, "pack.mcmeta", """
                    {
                      "pack": {
                        "min_format": [%d, 0],
                        "max_format": [%d, 0],
                        "description": "%s"
                      }
                    }
                    """.formatted(PACK_FORMAT_262, PACK_FORMAT_262, description));

            if (includeShaders) {
                for (String resource : SHADER_RESOURCES) {
                    String destination = "assets/minecraft/" + resource;
                    // A shader whose destination also appears in the GUI manifest is skipped here
                    // and written from gui-pack below. This keeps the GUI copy and avoids a
                    // duplicate zip entry, which ZipOutputStream rejects.
                    if (!guiResources.contains(destination)) {
                        writeResource(zipStream, resource, destination);
                    }
                }
            }
            for (String resource : guiResources) {
                // Each manifest path is read from gui-pack/<path> in the jar and stored at <path>
                // in the zip.
                writeResource(zipStream, "gui-pack/" + resource, resource);
            }
        }
        // Runs only after the stream is closed and complete. If anything above throws, the
        // previous zip is left in place.
        Files.move(temporary, zip, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return zip;
    }

    /**
     * The manifest holds one path per line. Lines are stripped, and blank lines or lines starting
     * with # are skipped. The result keeps manifest order.
     */
    private List<String> guiResources() throws IOException {
        try (InputStream input = plugin.getResource("gui-pack/manifest.txt")) {
            if (input == null) {
                throw new IOException("Missing embedded GUI resource-pack manifest");
            }
            Set<String> resources = new LinkedHashSet<>();
            for (String line : new String(input.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                String resource = line.strip();
                if (resource.isEmpty() || resource.startsWith("#")) {
                    continue;
                }
                // Each path must start with assets/, contain no backslash or colon, not end with a
                // slash, and have no empty, "." or ".." segment. The -1 limit keeps trailing empty
                // segments, so "assets//x.png" and "assets/../x.png" are both rejected.
                if (!resource.startsWith("assets/")
                        || resource.contains("\\")
                        || resource.contains(":")
                        || resource.endsWith("/")
                        || Arrays.stream(resource.split("/", -1))
                        .anyMatch(part -> part.isEmpty() || part.equals(".") || part.equals(".."))) {
                    throw new IOException("Invalid embedded GUI resource path: " + resource);
                }
                // A repeated path is an error rather than being merged, because it would otherwise
                // become a duplicate zip entry.
                if (!resources.add(resource)) {
                    throw new IOException("Duplicate embedded GUI resource: " + resource);
                }
            }
            if (resources.isEmpty()) {
                throw new IOException("Empty embedded GUI resource-pack manifest");
            }
            return List.copyOf(resources);
        }
    }

    private void writeText(ZipOutputStream zipStream, String destination, String contents) throws IOException {
        zipStream.putNextEntry(new ZipEntry(destination));
        zipStream.write(contents.getBytes(StandardCharsets.UTF_8));
        zipStream.closeEntry();
    }

    private void writeResource(ZipOutputStream zipStream, String resource, String destination) throws IOException {
        try (InputStream input = plugin.getResource(resource)) {
            if (input == null) {
                throw new IOException("Missing embedded resource: " + resource);
            }
            // The entry is opened only after the resource is known to exist, so a missing file
            // never leaves an empty entry behind.
            zipStream.putNextEntry(new ZipEntry(destination));
            input.transferTo(zipStream);
            zipStream.closeEntry();
        }
    }
}
