/*
 * Reports the resource pack format for the running Minecraft version from a bundled properties
 * table, and rewrites a pack directory in place for a given render profile. apply builds the
 * minimap fonts and writes pack.mcmeta, then runs a chain of threshold checks on the major format.
 * Each lower threshold adds more rewrites: emptied font definitions, flattened fonts, spacing
 * conversion, legacy item and player-head models, and rebuilt text shaders. writeShaders edits the
 * core text shaders through exact-text replacements and writes them back as the rendertype_text
 * pair. The version table is loaded once at class initialization and is only read after that.
 */
package sk.dalsalio.hud.compat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bukkit.Bukkit;

import sk.dalsalio.hud.avatar.MinimapLayoutFonts;
import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.minimap.map.icon.MarkerIcons;

/** Converts the complete modern client asset pack to the target resource pack format. */
public final class PackProfile {
    /**
     * Major and minor pack-format pair; the minor is 0 when the properties value has no dot part.
     */
    private record Format(int major, int minor) {
    }

    /**
     * Built during class initialization, so a missing or malformed properties resource makes the
     * first use of this class fail with ExceptionInInitializerError.
     */
    private static final Map<String, Format> FORMATS = loadFormats();

    private PackProfile() {
    }

    /**
     * True when the running server's major format is 88 or higher; for an unknown version it
     * throws, as format() does.
     */
    public static boolean modern() {
        return format() >= 88;
    }

    public static int format() {
        // Uses the key "26.2" when no Bukkit server exists and the server's Minecraft version
        // otherwise; either one must be a key in the table, or IllegalStateException is thrown.
        return formatFor(Bukkit.getServer() == null ? "26.2" : Bukkit.getMinecraftVersion());
    }

    /**
     * Each property maps a version string to "major" or "major.minor", and split limit 2 keeps
     * everything after the first dot as the minor. Example: "34" gives Format(34, 0) and "69.1"
     * gives Format(69, 1); "69.1.2" leaves "1.2" as the minor, and parseInt throws
     * NumberFormatException.
     */
    private static Map<String, Format> loadFormats() {
        Properties values = new Properties();
        try (var input = PackProfile.class.getResourceAsStream("/compat/pack-formats.properties")) {
            // getResourceAsStream returns null instead of throwing when the resource is absent, so
            // this check turns that into an explicit failure.
            if (input == null) {
                throw new IllegalStateException("Missing resource profiles");
            }
            values.load(input);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        var loaded = new HashMap<String, Format>();
        for (String version : values.stringPropertyNames()) {
            String[] parts = values.getProperty(version).split("\\.", 2);
            loaded.put(version, new Format(Integer.parseInt(parts[0]),
                    parts.length == 2 ? Integer.parseInt(parts[1]) : 0));
        }
        // Immutable copy, so the shared table cannot change after loading.
        return Map.copyOf(loaded);
    }

    private static Format profileFor(String minecraft) {
        // Exact string lookup with no prefix or nearest-version fallback, so any version absent
        // from the file fails here.
        Format format = FORMATS.get(minecraft);
        if (format == null) {
            throw new IllegalStateException("Unknown Minecraft resource profile: " + minecraft);
        }
        return format;
    }

    public static int formatFor(String minecraft) {
        return profileFor(minecraft).major();
    }

    public static int minorFor(String minecraft) {
        return profileFor(minecraft).minor();
    }

    public static void apply(Path pack) throws IOException {
        apply(pack, ClientRenderProfile.nativeProfile());
    }

    /**
     * Only resourceMajor() chooses the steps; the minor reaches only pack.mcmeta. Trace for 34:
     * fonts and aliases, metadata, emptied font definitions, head models, shaders, then the import
     * rewrite. Flatten, spacing conversion and item models are skipped, because 34 is not below 15
     * and not at most 8.
     */
    public static void apply(Path pack, ClientRenderProfile renderProfile) throws IOException {
        int format = renderProfile.resourceMajor();
        // Runs for every format, before any early return.
        MinimapLayoutFonts.build(pack, renderProfile.legacyTerrain());
        // Formats of 8 and below skip the aliases and get LegacySpacing.convert further down
        // instead.
        if (format > 8) {
            LegacySpacing.aliases(pack);
        }
        // Format 88 stops after the metadata and gets none of the model or shader rewrites.
        if (format == 88) {
            Files.write(pack.resolve("pack.mcmeta"), metadata(renderProfile));
            return;
        }
        Files.write(pack.resolve("pack.mcmeta"), metadata(renderProfile));
        // Format 97 takes only the ModernShaders path; every other format falls through to
        // writeShaders below.
        if (format == 97) {
            ModernShaders.apply(pack);
            return;
        }
        if (format < 46) {
            // Each listed font directory is walked recursively, and every .json file inside it is
            // overwritten with an empty provider list; directories missing from the pack are
            // skipped.
            for (String name : List.of("pose_raster", "pose_radar", "hq_marker", "pose_icon", "player",
                    "skin_head", "frame_0", "frame_1", "frame_2", "frame_3", "frame_4", "frame_5")) {
                Path definitions = pack.resolve("assets/dalsalio_gui/font/" + name);
                if (!Files.isDirectory(definitions)) continue;
                try (var children = Files.walk(definitions)) {
                    for (Path file : children.filter(Files::isRegularFile)
                            .filter(candidate -> candidate.getFileName().toString().endsWith(".json")).toList()) {
                        Files.writeString(file, "{\"providers\":[]}");
                    }
                }
            }
        }
        if (format < 15) {
            LegacyFonts.flatten(pack);
        }
        if (format <= 8) {
            LegacySpacing.convert(pack);
        }
        if (format < 46) {
            writeLegacyHeadModels(pack);
        }
        if (format <= 8) {
            writeLegacyItemModels(pack);
        }
        // Reached by every format except 88 and 97, and it needs the core text shaders to exist.
        writeShaders(pack, format);
        // Must run after writeShaders, because it also edits the files that step wrote. It strips
        // the namespace from imports, so "#moj_import <minecraft:fog.glsl>" becomes "#moj_import
        // <fog.glsl>". Files.walk throws NoSuchFileException if the shaders directory is absent.
        if (format < 42) {
            try (var files = Files.walk(pack.resolve("assets/minecraft/shaders"))) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    String name = file.getFileName().toString();
                    if (!name.endsWith(".vsh") && !name.endsWith(".fsh") && !name.endsWith(".glsl")) continue;
                    Files.writeString(file, Files.readString(file)
                            .replace("#moj_import <minecraft:", "#moj_import <"));
                }
            }
        }
    }

    public static byte[] metadata() {
        return metadata(ClientRenderProfile.nativeProfile());
    }

    /**
     * Example: major 34 gives {"pack":{"description":"Dalsalio HUD","pack_format":34}}. Major 69
     * with minor 1 sets min_format and max_format both to [69,1], a range of exactly one format.
     * Below 69 the minor is not written.
     */
    public static byte[] metadata(ClientRenderProfile renderProfile) {
        Format current = new Format(renderProfile.resourceMajor(), renderProfile.resourceMinor());
        JsonObject root = new JsonObject();
        JsonObject pack = new JsonObject();
        pack.addProperty("description", "Dalsalio HUD");
        JsonArray format = new JsonArray();
        format.add(current.major());
        format.add(current.minor());
        if (current.major() >= 69) {
            pack.add("min_format", format);
            // A separate copy, so the two properties do not share one array instance.
            pack.add("max_format", format.deepCopy());
        } else {
            pack.addProperty("pack_format", current.major());
        }
        root.add("pack", pack);
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Overwrites item/paper.json with one override per built-in marker. Each override matches
     * custom_model_data from LegacyPlatform.markerModel and points to dalsalio:marker/ plus the
     * marker's texture key, while the base model stays plain generated paper.
     */
    private static void writeLegacyItemModels(Path pack) throws IOException {
        JsonArray overrides = new JsonArray();
        for (String marker : MarkerIcons.BUILTIN) {
            JsonObject override = new JsonObject();
            JsonObject predicate = new JsonObject();
            predicate.addProperty("custom_model_data", LegacyPlatform.markerModel(marker));
            override.add("predicate", predicate);
            override.addProperty("model", "dalsalio:marker/" + MarkerIcons.textureKey(marker));
            overrides.add(override);
        }
        JsonObject model = new JsonObject();
        JsonObject textures = new JsonObject();
        model.addProperty("parent", "minecraft:item/generated");
        textures.addProperty("layer0", "minecraft:item/paper");
        model.add("textures", textures);
        model.add("overrides", overrides);
        Path directory = pack.resolve("assets/minecraft/models/item");
        Files.createDirectories(directory);
        Files.writeString(directory.resolve("paper.json"), model.toString());
        Path echo = directory.resolve("echo_shard.json");
        // Only when the pack has an echo_shard model is a copy written as amethyst_shard.json,
        // with its texture reference switched to amethyst_shard.
        if (Files.isRegularFile(echo)) {
            Files.writeString(directory.resolve("amethyst_shard.json"),
                    Files.readString(echo).replace("minecraft:item/echo_shard", "minecraft:item/amethyst_shard"));
        }
    }

    /**
     * Builds player_head.json with one override per head_ file in the menu folder, which is listed
     * without recursion; returns without writing anything when the folder is missing.
     */
    private static void writeLegacyHeadModels(Path pack) throws IOException {
        Path menuModels = pack.resolve("assets/dalsalio/models/item/menu");
        if (!Files.isDirectory(menuModels)) {
            return;
        }
        JsonArray overrides = new JsonArray();
        try (var files = Files.list(menuModels)) {
            for (Path source : files.filter(file -> file.getFileName().toString().startsWith("head_"))
                    .sorted().toList()) {
                // replace removes every ".json" occurrence, so head_a.json becomes head_a, which
                // names both the model id and the target dalsalio:item/menu/head_a.
                String name = source.getFileName().toString().replace(".json", "");
                JsonObject override = new JsonObject();
                JsonObject predicate = new JsonObject();
                predicate.addProperty("custom_model_data", MenuHead.modelId("dalsalio:menu/" + name));
                override.add("predicate", predicate);
                override.addProperty("model", "dalsalio:item/menu/" + name);
                overrides.add(override);
            }
        }
        List<JsonElement> sorted = new ArrayList<>();
        overrides.forEach(sorted::add);
        // Reorders by ascending custom_model_data. List.sort is stable, so heads with equal ids
        // keep the file-name order of the earlier sort; ids 7, 3, 5 are written as 3, 5, 7.
        sorted.sort(Comparator.comparingInt(value -> value.getAsJsonObject()
                .getAsJsonObject("predicate").get("custom_model_data").getAsInt()));
        JsonArray ordered = new JsonArray();
        sorted.forEach(ordered::add);
        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:item/template_skull");
        model.add("overrides", ordered);
        Path player = pack.resolve("assets/minecraft/models/item/player_head.json");
        Files.createDirectories(player.getParent());
        Files.writeString(player, model.toString());
    }

    /**
     * Reads core text.vsh and text.fsh, grows them through chained replacements, writes the
     * rendertype_text pair and then deletes the sources. Running it twice on one directory
     * therefore fails at the read.
     */
    private static void writeShaders(Path pack, int format) throws IOException {
        Path shaders = pack.resolve("assets/minecraft/shaders/core");
        // Supplies the sample_lightmap include that the injected declarations import;
        // Files.writeString does not create the include directory, so that directory must already
        // exist.
        if (format < 84) {
            Files.writeString(pack.resolve("assets/minecraft/shaders/include/sample_lightmap.glsl"),
                    "vec4 sample_lightmap(sampler2D lightmap,ivec2 uv){return texelFetch(lightmap,uv/16,0);}\n");
        }
        String text = Files.readString(shaders.resolve("text.vsh"));
        String fragment = Files.readString(shaders.resolve("text.fsh"));
        if (format <= 8) {
            // Vertices with an absolute y above 900000000 are moved to clip coordinates (2,2,2,1),
            // outside the visible volume, so they are not drawn.
            text = text.replace("void main() {", "void main() {\n if(abs(Position.y)>900000000.0){gl_Position=vec4(2.0,2.0,2.0,1.0);return;}\n");
        }
        if (format < 46) {
            String ready = "float id = get_id((round(EH_OFFSET - Position.y)) * -1.0);";
            // Exact-text anchor: without it the injection below would silently do nothing, so a
            // changed shader fails loudly instead.
            if (!text.contains(ready)) {
                throw new IOException("Missing shared UI shader ID decoder");
            }
            // Culls vertices whose decoded id is 90 through 94 and whose fractional z is under
            // 0.02.
            text = text.replace(ready, ready
                    + "\n    if(id>=90.0 && id<=94.0 && fract(Position.z+0.001)<0.02){gl_Position=vec4(2.0,2.0,2.0,1.0);return;}\n");
            Path decoder = pack.resolve("assets/minecraft/shaders/include/gps3d/legacy.glsl");
            Files.createDirectories(decoder.getParent());
            try (var input = PackProfile.class.getResourceAsStream("/default/pack/assets/minecraft/shaders/include/gps3d/vertex_main.glsl")) {
                if (input == null) throw new IOException("Missing GPS transport decoder");
                // Copies the bundled default vertex_main.glsl next to legacy.glsl, replacing any
                // existing file.
                Files.copy(input, decoder.resolveSibling("vertex_main.glsl"), StandardCopyOption.REPLACE_EXISTING);
            }
            try (var input = PackProfile.class.getResourceAsStream("/compat/shaders/gps_legacy.glsl")) {
                if (input == null) throw new IOException("Missing legacy GPS shader");
                Files.copy(input, decoder, StandardCopyOption.REPLACE_EXISTING);
            }
            // The legacy GPS source is inlined ahead of main instead of imported, and its cursor
            // shifts each vertex's x before later code reads pos.
            text = text.replace("#version 330", "#version 330\n#define ENO_LEGACY_GPS")
                    .replace("void main() {", Files.readString(decoder) + "\nvoid main() {")
                    .replace("vec3 pos = Position;",
                            "vec3 pos = Position;\n    pos.x -= enoLegacyGpsCursor(Position,UV0,Color);");
        }
        // Every converted vertex shader gets a world-text flag, fog distances passed to the
        // fragment stage, and the UV2 input and lightmap sampler that the world-text branch reads.
        String declarations = "\n#define IS_GUI\nin ivec2 UV2;\nuniform sampler2D Sampler2;\n"
                + "flat out int enoWorldText;\nout float enoSphere;\nout float enoCylinder;\n"
                + "#moj_import <minecraft:sample_lightmap.glsl>\n";
        String fragmentDeclarations = "\n#define IS_GUI\nflat in int enoWorldText;\n"
                + "in float enoSphere;\nin float enoCylinder;\n";
        text = text.replace("#version 330", "#version 330" + declarations);
        fragment = fragment.replace("#version 330", "#version 330" + fragmentDeclarations);
        // ProjMat[3][3] is 0 for a perspective projection and 1 for an orthographic one, so text
        // drawn in perspective takes this branch. It does a standard transform, applies
        // lightmap-tinted colour and fog distances, and returns before the GUI code.
        text = text.replace("void main() {", "void main() {\n"
                + " enoWorldText=ProjMat[3][3]==0.0?1:0;\n"
                + " if(enoWorldText==1){gl_Position=ProjMat*ModelViewMat*vec4(Position,1.0);"
                + "vertexColor=Color*sample_lightmap(Sampler2,UV2);texCoord0=UV0;"
                + "enoSphere=fog_spherical_distance(Position);enoCylinder=fog_cylindrical_distance(Position);return;}\n");
        // Matching fragment branch: texels with alpha under 0.1 are discarded and the rest get
        // fog.
        fragment = fragment.replace("void main() {", "void main() {\n"
                + " if(enoWorldText==1){vec4 c=texture(Sampler0,texCoord0)*vertexColor*ColorModulator;"
                + "if(c.a<0.1)discard;fragColor=apply_fog(c,enoSphere,enoCylinder,FogEnvironmentalStart,"
                + "FogEnvironmentalEnd,FogRenderDistanceStart,FogRenderDistanceEnd,FogColor);return;}\n");
        // Each later block is put in front of main's existing body, so the final order is
        // fullscreen, markers, terrain, world text, then the original GUI code. A block that
        // returns early must zero the flags that later blocks assign, which is why markers clear
        // two flags and fullscreen clears three.
        if (format < 46) {
            String worldDeclarations = "\nflat out int enoTerrain;\nout vec2 enoTerrainUv;\n"
                    + "flat out vec4 enoTerrainCanvas;\nflat out int enoTerrainShape;\n"
                    + "flat out int enoTerrainProfile;\n";
            // Reuses the vertex declarations with "out " turned into "in ", keeping names and flat
            // qualifiers matched; "flat out int enoTerrain" becomes "flat in int enoTerrain".
            String fragmentWorldDeclarations = worldDeclarations.replace("out ", "in ");
            // Inserted right after #define IS_GUI, so each later declaration block lands above the
            // one before it.
            text = text.replace("#define IS_GUI", "#define IS_GUI" + worldDeclarations);
            fragment = fragment.replace("#define IS_GUI", "#define IS_GUI" + fragmentWorldDeclarations);
            text = text.replace("void main() {",
                    shaderResource("terrain_legacy.vsh") + "\nvoid main() {\n enoTerrain=0;\n"
                            + " if(enoLegacyTerrainVertex()){enoWorldText=0;return;}\n");
            fragment = fragment.replace("void main() {",
                    "void main() {\n" + shaderResource("terrain_legacy.fsh"));
            String markerDeclarations = "\nflat out int enoMarker;\nout vec2 enoMarkerLocal;\n"
                    + "flat out vec4 enoMarkerCanvas;\nflat out ivec4 enoMarkerInfo;\n"
                    + "flat out ivec2 enoMarkerSprite;\nflat out ivec2 enoMarkerSlice;\n"
                    + "flat out vec4 enoMarkerMotion;\n";
            text = text.replace("#define IS_GUI", "#define IS_GUI" + markerDeclarations);
            fragment = fragment.replace("#define IS_GUI",
                    "#define IS_GUI" + markerDeclarations.replace("out ", "in "));
            text = text.replace("void main() {", shaderResource("markers_legacy.vsh")
                    + "\nvoid main() {\n enoMarker=0;\n"
                    + " if(enoLegacyMarkerVertex()){enoWorldText=0;enoTerrain=0;return;}\n");
            fragment = fragment.replace("void main() {", shaderResource("rgba_legacy.glsl")
                    + "\nvoid main() {\n" + shaderResource("markers_legacy.fsh"));
            String fullscreenDeclarations = "\nflat out int enoFullscreen;\nout vec2 enoFullCell;\n"
                    + "out vec2 enoFullLocal;\nflat out ivec4 enoFullData;\nflat out float enoFullFade;\n";
            text = text.replace("#define IS_GUI", "#define IS_GUI" + fullscreenDeclarations);
            fragment = fragment.replace("#define IS_GUI",
                    "#define IS_GUI" + fullscreenDeclarations.replace("out ", "in "));
            text = text.replace("void main() {",
                    shaderResource("fullscreen_legacy.vsh") + "\nvoid main() {\n enoFullscreen=0;\n"
                            + " if(enoLegacyFullscreenVertex()){enoWorldText=0;enoTerrain=0;enoMarker=0;return;}\n");
            fragment = fragment.replace("void main() {",
                    "void main() {\n" + shaderResource("fullscreen_legacy.fsh"));
        }
        if (format < 63) {
            Path data = pack.resolve("assets/minecraft/shaders/include/guiminimap/data_util.glsl");
            // Removing this define from data_util.glsl turns off the camera-terrain path in the
            // shared include.
            Files.writeString(data, Files.readString(data)
                    .replace("#define ENO_CAMERA_TERRAIN", ""));
            // Must follow every "#version 330" replacement above, because legacyUniforms rewrites
            // that marker to 150.
            text = legacyUniforms(text);
            fragment = legacyUniforms(fragment);
            Path vertexMain = pack.resolve("assets/minecraft/shaders/include/guiminimap/vertex_main.glsl");
            if (Files.exists(vertexMain)) {
                // Keeps only the #else part of each ENO_CAMERA_TERRAIN conditional; the lazy match
                // ends at the first #endif after the #else. Culls go in front of the family check:
                // family 4 with red below 0.75 here, and families 1, 6 and 7 further down.
                String source = Files.readString(vertexMain).replaceAll(
                        "(?s)#ifdef ENO_CAMERA_TERRAIN\\s.*?#else\\s(.*?)#endif", "$1")
                        .replace("if (egFamily != 0) {",
                                "if (egFamily == 4 && Color.r < 0.75) { "
                                        + "gl_Position=vec4(2.0,2.0,2.0,1.0);return; }\n"
                                        + "if (egFamily != 0) {");
                // Cuts the family 1 branch up to the family 2 branch, which is kept. If either
                // marker is absent, the layout is unknown and conversion stops before writing.
                int start = source.indexOf("} else if (egFamily == 1) {");
                int end = source.indexOf("} else if (egFamily == 2) {", start);
                if (start < 0 || end < 0) {
                    throw new IOException("Unknown legacy GUI shader structure");
                }
                source = source.substring(0, start) + source.substring(end);
                // Both offset formulas lose their camera terms and keep offsets based on the
                // anchor alone.
                source = source.replace("offset = egFamily == 12 ? anchor - 128.0 : "
                                + "mod(anchor - vec2(CameraBlockPos.xz & ivec2(255)) + 128.0, 256.0) "
                                + "- 128.0 + CameraOffset.xz;",
                                "offset = anchor - 128.0;")
                        .replace("} else offset = fixedToMap ? anchor - 2048.0 : mod(anchor "
                                        + "- vec2(CameraBlockPos.xz & ivec2(4095)) + 2048.0,4096.0)"
                                        + "-2048.0+CameraOffset.xz;",
                                "}")
                        .replace("if (egFamily != 0) {",
                                "if (egFamily == 1 || egFamily == 6 || egFamily == 7) { "
                                        + "gl_Position=vec4(2.0,2.0,2.0,1.0);return; }\n"
                                        + "if (egFamily != 0) {");
                // Final guard: a surviving camera uniform means an exact-text replacement missed a
                // changed source, so the file is left unwritten.
                if (source.contains("CameraBlockPos") || source.contains("CameraOffset")) {
                    throw new IOException("Unexpected camera-dependent GUI branch");
                }
                Files.writeString(vertexMain, source);
            }
            text = text.replace("#moj_import <minecraft:minimap/vertex_main.glsl>", "");
            fragment = fragment.replace("#moj_import <minecraft:minimap/fragment_main.glsl>", "");
            // Below 55 a JSON program definition is also written, declaring the uniforms that
            // legacyUniforms introduces.
            if (format < 55) {
                Files.writeString(shaders.resolve("rendertype_text.json"), legacyProgram(format));
            }
        }
        Files.writeString(shaders.resolve("rendertype_text.vsh"), text);
        Files.writeString(shaders.resolve("rendertype_text.fsh"), fragment);
        // Removes the sources read above along with the entity shaders, so the pack keeps only the
        // rendertype_text pair.
        for (String obsolete : List.of("text.vsh", "text.fsh", "entity.vsh", "entity.fsh")) {
            Files.deleteIfExists(shaders.resolve(obsolete));
        }
    }

    /**
     * Turns a GLSL 330 source into 150 and replaces each imported include with plain uniforms and
     * inline helpers. The inline apply_fog ignores its four range parameters and uses FogStart and
     * FogEnd; FogShape 0 picks spherical distance and any other value cylindrical. Example: start
     * 10, end 20 and distance 15 give smoothstep 0.5, which blends half the fog colour (scaled by
     * its alpha) into rgb and leaves alpha unchanged.
     */
    private static String legacyUniforms(String source) {
        // The sample_lightmap helper sits behind an include guard, so several matching imports in
        // one source define it only once.
        return source.replace("#version 330", "#version 150")
                .replace("#moj_import <minecraft:dynamictransforms.glsl>",
                        "uniform mat4 ModelViewMat;\nuniform vec4 ColorModulator;")
                .replace("#moj_import <minecraft:projection.glsl>", "uniform mat4 ProjMat;")
                .replace("#moj_import <minecraft:globals.glsl>",
                        "uniform vec2 ScreenSize;\nuniform float GameTime;")
                .replace("#moj_import <minecraft:sample_lightmap.glsl>",
                        "#ifndef ENO_LEGACY_LIGHTMAP\n#define ENO_LEGACY_LIGHTMAP\n"
                                + "vec4 sample_lightmap(sampler2D s,ivec2 uv){return texelFetch(s,uv/16,0);}\n#endif")
                .replace("#moj_import <minecraft:fog.glsl>",
                        "uniform float FogStart;\nuniform float FogEnd;\n"
                                + "uniform vec4 FogColor;\nuniform int FogShape;\n"
                                + "#define FogEnvironmentalStart FogStart\n"
                                + "#define FogEnvironmentalEnd FogEnd\n"
                                + "#define FogRenderDistanceStart FogStart\n"
                                + "#define FogRenderDistanceEnd FogEnd\n"
                                + "float fog_spherical_distance(vec3 p){return length(p);}\n"
                                + "float fog_cylindrical_distance(vec3 p){return max(length(p.xz),abs(p.y));}\n"
                                + "vec4 apply_fog(vec4 c,float sphere,float cylinder,float a,float b,float d,float e,vec4 fog)"
                                + "{float distance=FogShape==0?sphere:cylinder;"
                                + "float mixAmount=distance<=FogStart?0.0:distance>=FogEnd?1.0:smoothstep(FogStart,FogEnd,distance);"
                                + "return vec4(mix(c.rgb,fog.rgb,mixAmount*fog.a),c.a);}");
    }

    /**
     * Loads a bundled shader snippet from /compat/shaders/ as UTF-8 text; a missing resource
     * becomes an IOException rather than null.
     */
    private static String shaderResource(String name) throws IOException {
        try (var input = PackProfile.class.getResourceAsStream("/compat/shaders/" + name)) {
            if (input == null) throw new IOException("Missing legacy shader: " + name);
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Below 42 the shader is referenced without a namespace, and from 42 on as
     * minecraft:core/rendertype_text. The definition declares four vertex attributes, standard
     * alpha blending and both samplers, with identity matrices and neutral defaults for every
     * uniform the converted source reads.
     */
    private static String legacyProgram(int format) {
        String shader = format < 42 ? "rendertype_text" : "minecraft:core/rendertype_text";
        JsonObject json = new JsonObject();
        json.addProperty("vertex", shader);
        json.addProperty("fragment", shader);
        JsonArray attributes = new JsonArray();
        for (String name : new String[]{"Position", "Color", "UV0", "UV2"}) {
            attributes.add(name);
        }
        json.add("attributes", attributes);
        JsonObject blend = new JsonObject();
        blend.addProperty("func", "add");
        blend.addProperty("srcrgb", "srcalpha");
        blend.addProperty("dstrgb", "1-srcalpha");
        json.add("blend", blend);
        JsonArray samplers = new JsonArray();
        for (String name : new String[]{"Sampler0", "Sampler2"}) {
            JsonObject sampler = new JsonObject();
            sampler.addProperty("name", name);
            samplers.add(sampler);
        }
        json.add("samplers", samplers);
        JsonArray uniforms = new JsonArray();
        uniform(uniforms, "ModelViewMat", "matrix4x4", 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
        uniform(uniforms, "ProjMat", "matrix4x4", 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
        uniform(uniforms, "ColorModulator", "float", 1, 1, 1, 1);
        uniform(uniforms, "ScreenSize", "float", 1, 1);
        uniform(uniforms, "GameTime", "float", 0);
        uniform(uniforms, "FogStart", "float", 0);
        uniform(uniforms, "FogEnd", "float", 1);
        uniform(uniforms, "FogColor", "float", 0, 0, 0, 0);
        uniform(uniforms, "FogShape", "int", 0);
        json.add("uniforms", uniforms);
        return json.toString();
    }

    /**
     * count is the number of values passed, such as 16 for a 4x4 matrix or 4 for ColorModulator;
     * the type string is copied as given.
     */
    private static void uniform(JsonArray uniforms, String name, String type, int... values) {
        JsonObject value = new JsonObject();
        value.addProperty("name", name);
        value.addProperty("type", type);
        value.addProperty("count", values.length);
        JsonArray list = new JsonArray();
        for (int item : values) list.add(item);
        value.add("values", list);
        uniforms.add(value);
    }
}
