/*
 * Builds one combined resource pack by laying server-owner packs, taken from ZIPs or unpacked
 * folders, over the plugin's own pack files. merge reads each input through read, which checks
 * every entry path with validatePath and charges its size to a shared Budget. It then checks the
 * declared format with checkFormat and supports, flattens the overlays that apply, and folds files
 * into an owner map where later inputs win and shared JSON files are merged by combine. The owner
 * map is then laid over the Dalsalio entries; a collision fails unless it is a shared JSON file, a
 * visible-bar file or pack.png. A JSON report is written on both success and failure, and the
 * Result carries the entries, the visible-bar files and a fingerprint suffix derived only from
 * owner content.
 */
package sk.dalsalio.hud.pack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import sk.dalsalio.hud.compat.ClientRenderProfile;
import sk.dalsalio.lib.gson.Gson;
import sk.dalsalio.lib.gson.GsonBuilder;
import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

public final class ServerResourcePacks {
    /**
     * Folder name under the plugin directory that initialize creates and that merge and
     * externalResources list for input packs.
     */
    public static final String FOLDER = "server-resource-packs";

    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Bytes of an empty JSON object, used as the .mcmeta for each visible-bar PNG that has none of
     * its own.
     */
    private static final byte[] EMPTY = "{}".getBytes(StandardCharsets.UTF_8);

    private ServerResourcePacks() {
    }

    /**
     * Writes the README only when it is absent, so an edited copy is never overwritten. merge and
     * externalResources both call this first, so Files.list always finds the folder.
     */
    public static void initialize(Path plugin) throws IOException {
        Path folder = plugin.resolve(FOLDER);
        Files.createDirectories(folder);
        Path readme = folder.resolve("README.txt");
        if (!Files.exists(readme)) {
            Files.writeString(readme, """
                    SERVER RESOURCE PACKS - DALSALIO HUD
                    Put Java Edition resource-pack ZIPs here, or one unpacked folder per pack.
                    Each pack needs pack.mcmeta at its root and must support this server's Minecraft version and resource format.
                    Run /enohud hud pack to rebuild and send the combined pack, or restart the server.
                    Inputs stay untouched. Removing an input and rebuilding removes it from the combined pack.
                    ZIPs/folders load alphabetically; later owner packs have higher priority.
                    Textures, models, sounds, languages and font providers are included. Applicable version overlays are flattened.
                    Shared fonts/sounds/languages are merged; other colliding HUD/Spells assets (including shaders) stop the build.
                    Resource filters are rejected: they could hide required HUD or Spells resources. Remove filters from a copy first.
                    Check ../pack-merge-report.json for the result and exact conflict path. The last successful pack is retained on failure.
                    Configure server-resource-packs in config.yml (enabled, max-uncompressed-mb, max-files).
                    Leave resource-pack in server.properties empty when HUD sends your combined pack, to avoid a second server download.
                    HUD's visibility toggle restores your own hearts, food, armor and air textures.
                    """, StandardCharsets.UTF_8);
        }
    }

    /**
     * Overload with no reserved owner files and the native render profile.
     */
    public static Result merge(Path plugin, Map<String, byte[]> dalsalio, Map<String, byte[]> visibleBars,
                               boolean enabled, long maxUncompressedBytes, int maxFiles) throws IOException {
        return merge(plugin, dalsalio, visibleBars, enabled, maxUncompressedBytes, maxFiles, Map.of());
    }

    /**
     * Overload that selects the native render profile for format checks and overlays.
     */
    public static Result merge(Path plugin, Map<String, byte[]> dalsalio, Map<String, byte[]> visibleBars,
                               boolean enabled, long maxUncompressedBytes, int maxFiles,
                               Map<String, byte[]> reservedOwnerFiles) throws IOException {
        return merge(plugin, dalsalio, visibleBars, enabled, maxUncompressedBytes, maxFiles,
                reservedOwnerFiles, ClientRenderProfile.nativeProfile());
    }

    /**
     * dalsalio holds the plugin's own pack files keyed by pack-relative path, and visibleBars
     * holds the subset that is also returned separately. A non-empty reservedOwnerFiles is a
     * generated pack that acts as the lowest-priority owner source. Any rejection writes a failed
     * report and then surfaces as an IOException.
     */
    public static Result merge(Path plugin, Map<String, byte[]> dalsalio, Map<String, byte[]> visibleBars,
                               boolean enabled, long maxUncompressedBytes, int maxFiles,
                               Map<String, byte[]> reservedOwnerFiles, ClientRenderProfile profile) throws IOException {
        initialize(plugin);
        JsonObject report = new JsonObject();
        JsonArray sources = new JsonArray();
        JsonArray overrides = new JsonArray();
        report.add("sources", sources);
        report.add("ownerOverrides", overrides);
        try {
            // The inputs are copied into TreeMaps, so the caller's maps are left unchanged and the
            // output is ordered by path.
            Map<String, byte[]> entries = new TreeMap<>(dalsalio);
            Map<String, byte[]> visible = new TreeMap<>(visibleBars);
            Map<String, byte[]> owner = new TreeMap<>();
            JsonObject ownerMeta = new JsonObject();

            // The generated pack is flattened before any folder input, so every pack read later
            // can override its files.
            if (!reservedOwnerFiles.isEmpty()) {
                checkFormat(object(reservedOwnerFiles.get("pack.mcmeta"), "generated pack.mcmeta"),
                        "generated server pack", profile);
                owner.putAll(flatten(reservedOwnerFiles,
                        object(reservedOwnerFiles.get("pack.mcmeta"), "generated pack.mcmeta"),
                        profile));
                JsonObject source = new JsonObject();
                source.addProperty("name", "generated-resource-packs/current.zip");
                source.addProperty("files", owner.size());
                source.addProperty("sha256", fingerprint(reservedOwnerFiles));
                sources.add(source);
            }

            // When disabled, only the reserved owner files, if any, reach the owner map.
            if (enabled) {
                Path folder = plugin.resolve(FOLDER);
                if (Files.isSymbolicLink(folder)) throw new IOException("Input folder must not be a symbolic link");
                List<Path> packs;
                try (Stream<Path> stream = Files.list(folder)) {
                    // Only real directories, with links not followed, and names ending in .zip in
                    // any letter case qualify. Sorting by file name sets the load order, so
                    // "b.zip" overrides "a.zip" on a collision.
                    packs = stream.filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                            || path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip"))
                            .sorted(Comparator.comparing(p -> p.getFileName().toString())).toList();
                }
                // The budget is what remains after the reserved files. For example, 100 MB and
                // 5000 files minus reserved files of 10 MB and 300 entries leaves 90 MB and 4700
                // files. A result that is not positive makes the Budget constructor throw, and the
                // catch below rewraps that as an IOException.
                Budget budget = new Budget(maxUncompressedBytes - reservedOwnerFiles.values()
                        .stream().mapToLong(value -> value.length).sum(), maxFiles - reservedOwnerFiles.size());
                for (Path pack : packs) {
                    if (Files.isSymbolicLink(pack)) throw new IOException("Symbolic link input: " + pack.getFileName());
                    // The same budget is drawn down across every pack, so the limits apply to all
                    // inputs together, not to each one.
                    Map<String, byte[]> files = read(pack, budget);
                    JsonObject mcmeta = object(files.get("pack.mcmeta"), pack.getFileName() + "/pack.mcmeta");
                    checkFormat(mcmeta, pack.getFileName().toString(), profile);
                    if (mcmeta.has("filter")) throw new IOException(pack.getFileName()
                            + ": resource filters need manual reconciliation; no files were published");
                    Map<String, byte[]> flat = flatten(files, mcmeta, profile);
                    // Differing bytes are logged as an owner override. A shared JSON file is
                    // merged with refuseConflicts off, so the newer pack's keys win; any other
                    // file is replaced outright.
                    for (var file : flat.entrySet()) {
                        byte[] previous = owner.get(file.getKey());
                        if (previous != null && !Arrays.equals(previous, file.getValue()))
                            overrides.add(pack.getFileName() + ": " + file.getKey());
                        owner.put(file.getKey(), previous != null && sharedJson(file.getKey())
                                ? combine(file.getKey(), previous, file.getValue(), false) : file.getValue());
                    }
                    // Top-level mcmeta sections other than pack, overlays and filter are collected
                    // for the final pack.mcmeta. Object sections merge key by key with the later
                    // pack winning, and any other value replaces the earlier one.
                    for (var meta : mcmeta.entrySet()) {
                        if (Set.of("pack", "overlays", "filter").contains(meta.getKey())) continue;
                        if (!ownerMeta.has(meta.getKey()) ||
                                !ownerMeta.get(meta.getKey()).isJsonObject() || !meta.getValue().isJsonObject())
                            ownerMeta.add(meta.getKey(), meta.getValue());
                        else meta.getValue().getAsJsonObject().entrySet().forEach(value ->
                            ownerMeta.getAsJsonObject(meta.getKey()).add(value.getKey(), value.getValue()));
                    }
                    JsonObject source = new JsonObject();
                    source.addProperty("name", pack.getFileName().toString());
                    // The files count covers only flattened files, but the sha256 is taken over
                    // every raw file, including those outside assets/.
                    source.addProperty("files", flat.size());
                    source.addProperty("sha256", fingerprint(files));
                    sources.add(source);
                }
            }

            for (var file : owner.entrySet()) {
                String path = file.getKey();
                byte[] value = file.getValue();
                byte[] reserved = dalsalio.get(path);
                // A file (or the .mcmeta of a file) that belongs to the visible-bars set
                boolean visibleBar = visibleBars.containsKey(path) ||
                        (path.endsWith(".mcmeta") && visibleBars.containsKey(path.substring(0, path.length() - 7)));
                // When the owner bytes differ from a Dalsalio file, visible-bar files and pack.png
                // are taken as the owner sent them. Shared JSON is merged with refuseConflicts on,
                // and any other collision stops the build.
                if (reserved != null && !Arrays.equals(reserved, value) && !visibleBar && !path.equals("pack.png")) {
                    if (!sharedJson(path)) throw new IOException("Conflicting Dalsalio resource: " + path
                            + ". Rename/remap this asset in your pack; HUD/Spells cannot safely overwrite it.");
                    // Fonts also get a recursive check of the fonts their owner providers
                    // reference, before their providers are combined.
                    if (path.contains("/font/")) checkReferences(path, dalsalio, owner);
                    value = combine(path, reserved, value, true);
                }
                // Owner files in the two reserved namespaces pass only when Dalsalio ships the
                // same path, handled above, or when they belong to the visible-bar set.
                if (reserved == null && !visibleBar &&
                        (path.startsWith("assets/enorialshud/") || path.startsWith("assets/dalsalio_gui/")))
                    throw new IOException("Reserved Dalsalio namespace: " + path
                            + ". Use your server's own namespace.");
                // The owner or merged value replaces the Dalsalio bytes at that path.
                entries.put(path, value);
                if (visibleBar) visible.put(path, value);
            }
            // The key set is copied because putIfAbsent adds keys during the loop. For example,
            // "assets/x/textures/a.png" gains "assets/x/textures/a.png.mcmeta" set to {} unless
            // one is already present.
            for (String media : new ArrayList<>(visible.keySet())) {
                if (media.endsWith(".png")) visible.putIfAbsent(media + ".mcmeta", EMPTY);
            }

            // The final pack.mcmeta starts from Dalsalio's file, and each collected owner section
            // replaces its top-level key whole. When any source was merged, the description is
            // rewritten, with " + Spells" added when Dalsalio has assets/spelleffects/ files.
            JsonObject metadata = object(dalsalio.get("pack.mcmeta"), "Dalsalio pack.mcmeta");
            for (var entry : ownerMeta.entrySet()) metadata.add(entry.getKey(), entry.getValue());
            if (!sources.isEmpty()) metadata.getAsJsonObject("pack").addProperty("description",
                    "Server resource pack + Dalsalio HUD" + (dalsalio.keySet().stream().anyMatch(key -> key.startsWith("assets/spelleffects/")) ? " + Spells" : ""));
            entries.put("pack.mcmeta", encode(metadata));

            // With no owner files and no owner metadata, the digest is empty and the Result
            // fingerprint is "". Otherwise it becomes "-server-" plus the SHA-256 of both
            // fingerprints, which changes whenever any owner file or metadata section changes.
            String sourceDigest = owner.isEmpty() && ownerMeta.size() == 0 ? "" :
                    fingerprint(owner) + fingerprint(Map.of("metadata", encode(ownerMeta)));
            report.addProperty("status", "success");
            report.addProperty("mergedFiles", entries.size());
            report.addProperty("uncompressedBytes", entries.values().stream().mapToLong(value -> value.length).sum());
            // A profile with the same resources as the native one writes pack-merge-report.json;
            // any other profile writes a file named with its key.
            Files.writeString(plugin.resolve(profile.sameResources(ClientRenderProfile.nativeProfile())
                    ? "pack-merge-report.json" : "pack-merge-report-" + profile.key() + ".json"), JSON.toJson(report), StandardCharsets.UTF_8);
            return new Result(entries, visible, sourceDigest.isEmpty() ? "" :
                    "-server-" + sha(sourceDigest.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException failure) {
            report.addProperty("status", "failed");
            report.addProperty("error", failure.getMessage());
            Files.writeString(plugin.resolve(profile.sameResources(ClientRenderProfile.nativeProfile())
                    ? "pack-merge-report.json" : "pack-merge-report-" + profile.key() + ".json"), JSON.toJson(report), StandardCharsets.UTF_8);
            if (failure instanceof IOException error) throw error;
            throw new IOException("Invalid server resource pack: " + failure.getMessage(), failure);
        }
    }

    /**
     * Reads one directory or ZIP into a path-sorted map and charges every file to the shared
     * budget. A pack without a root pack.mcmeta is rejected.
     */
    private static Map<String, byte[]> read(Path pack, Budget budget) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        if (Files.isDirectory(pack, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> stream = Files.walk(pack)) {
                // Files.walk does not follow links by default. The explicit check still fails the
                // whole pack on any link rather than silently skipping it.
                for (Path file : (Iterable<Path>) stream::iterator) {
                    if (Files.isSymbolicLink(file)) throw new IOException("Symbolic link inside " + pack.getFileName());
                    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) continue;
                    // Backslash separators from the platform path are turned into forward slashes,
                    // so keys match ZIP entry names.
                    String path = pack.relativize(file).toString().replace('\\', '/');
                    validatePath(path, seen);
                    try (InputStream input = Files.newInputStream(file)) { files.put(path, budget.read(input)); }
                }
            }
        } else try (ZipFile zip = new ZipFile(pack.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String path = entry.getName();
                // Directory entries are validated with the trailing slash trimmed, against a fresh
                // set, so they never count as duplicates or use budget. A bare "/" entry trims to
                // "" and is rejected.
                if (entry.isDirectory()) validatePath(path.replaceAll("/$", ""), new HashSet<>());
                else {
                    validatePath(path, seen);
                    try (InputStream input = zip.getInputStream(entry)) { files.put(path, budget.read(input)); }
                }
            }
        }
        // A ZIP that wraps everything in a single top folder fails here, because pack.mcmeta is
        // then not at the root.
        if (!files.containsKey("pack.mcmeta"))
            throw new IOException(pack.getFileName() + ": pack.mcmeta must be at the pack root");
        return files;
    }

    /**
     * The rules reject empty, absolute, backslash, colon and NUL paths, plus any empty, "." or
     * ".." segment. The -1 split keeps a trailing empty segment, so "a//b", "a/../b" and "x/" all
     * fail. Duplicates are compared in lower case, so "A.png" and "a.png" collide. Paths under
     * assets/ may contain only lowercase letters, digits, _, ., / and -.
     */
    private static void validatePath(String path, Set<String> seen) throws IOException {
        if (path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.contains(":") || path.indexOf('\0') >= 0 ||
                Arrays.stream(path.split("/", -1)).anyMatch(part -> part.isEmpty() || part.equals(".") || part.equals("..")))
            throw new IOException("Unsafe pack entry: " + path);
        if (!seen.add(path.toLowerCase(Locale.ROOT)))
            throw new IOException("Duplicate/case-colliding pack entry: " + path);
        if (path.startsWith("assets/") && !path.matches("[a-z0-9_./-]+"))
            throw new IOException("Invalid Minecraft resource path: " + path);
    }

    /**
     * Overload using the native profile, which externalResources uses to pick overlays.
     */
    private static Map<String, byte[]> flatten(Map<String, byte[]> files, JsonObject mcmeta) throws IOException {
        return flatten(files, mcmeta, ClientRenderProfile.nativeProfile());
    }

    /**
     * Base files are limited to assets/ and pack.png. Each supported overlay is then applied in
     * declared order with its folder prefix stripped, so a later overlay overrides the base and
     * earlier overlays. For example, "ov/assets/x/a.png" becomes "assets/x/a.png".
     */
    private static Map<String, byte[]> flatten(Map<String, byte[]> files, JsonObject mcmeta, ClientRenderProfile profile) throws IOException {
        Map<String, byte[]> flat = new TreeMap<>();
        files.forEach((path, value) -> { if (path.startsWith("assets/") || path.equals("pack.png")) flat.put(path, value); });
        if (mcmeta.has("overlays")) for (JsonElement rawEntry : mcmeta.getAsJsonObject("overlays").getAsJsonArray("entries")) {
            JsonObject entry = rawEntry.getAsJsonObject();
            String folder = entry.get("directory").getAsString();
            validatePath(folder, new HashSet<>());
            if (!supports(entry, profile)) continue;
            String prefix = folder + "/";
            for (var file : files.entrySet()) if (file.getKey().startsWith(prefix + "assets/"))
                flat.put(file.getKey().substring(prefix.length()), file.getValue());
        }
        return flat;
    }

    /**
     * A missing pack section fails the same way as an unsupported format.
     */
    private static void checkFormat(JsonObject mcmeta, String source, ClientRenderProfile profile) throws IOException {
        if (!mcmeta.has("pack") || !supports(mcmeta.getAsJsonObject("pack"), profile))
            throw new IOException(source + ": pack does not declare support for resource format " + profile.key());
    }

    /**
     * Two schemes are handled. With min_format and max_format, versions are encoded as
     * major*10000+minor. For profile 64.2 that is 640002, so min 63 (630000) with max [64,1]
     * (640001) fails. The older supported_formats or formats field, given as an int, [min,max] or
     * an inclusive object, is compared on the major only; otherwise pack_format must equal the
     * major.
     */
    private static boolean supports(JsonObject pack, ClientRenderProfile profile) throws IOException {
        int major = profile.resourceMajor();
        if (pack.has("min_format") && pack.has("max_format")) return format(pack.get("min_format"), false) <= major * 10000L + profile.resourceMinor()
                && format(pack.get("max_format"), true) >= major * 10000L + profile.resourceMinor();
        JsonElement formats = pack.has("supported_formats") ? pack.get("supported_formats") :
                pack.get("formats");
        if (formats != null) {
            if (formats.isJsonPrimitive()) return formats.getAsInt() == major;
            if (formats.isJsonArray()) return formats.getAsJsonArray().get(0).getAsInt() <= major
                    && formats.getAsJsonArray().get(1).getAsInt() >= major;
            JsonObject range = formats.getAsJsonObject();
            return range.get("min_inclusive").getAsInt() <= major && range.get("max_inclusive").getAsInt() >= major;
        }
        return pack.has("pack_format") && pack.get("pack_format").getAsInt() == major;
    }

    /**
     * A bare number as a minimum gets minor 0, and as a maximum gets minor 9999, so max_format 64
     * covers every 64.x. A one-element array behaves the same way, and any other array size is
     * invalid.
     */
    private static long format(JsonElement raw, boolean max) throws IOException {
        if (raw.isJsonPrimitive()) return raw.getAsLong() * 10000L + (max ? 9999 : 0);
        JsonArray array = raw.getAsJsonArray();
        if (array.size() < 1 || array.size() > 2) throw new IOException("Invalid resource format version");
        return array.get(0).getAsLong() * 10000L + (array.size() == 2 ? array.get(1).getAsLong() : max ? 9999 : 0);
    }

    /**
     * Lists the flattened paths of every owner pack without merging them or checking formats. It
     * uses its own fresh budget and the native profile's overlays.
     */
    public static Set<String> externalResources(Path plugin, long maxUncompressedBytes, int maxFiles) throws IOException {
        initialize(plugin);
        Set<String> paths = new HashSet<>();
        Budget budget = new Budget(maxUncompressedBytes, maxFiles);
        try (Stream<Path> stream = Files.list(plugin.resolve(FOLDER))) {
            for (Path pack : stream.filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) ||
                    path.toString().endsWith(".zip")).toList()) {
                if (Files.isSymbolicLink(pack)) throw new IOException("Symbolic link owner input");
                Map<String, byte[]> files = read(pack, budget);
                paths.addAll(flatten(files, object(files.get("pack.mcmeta"), "owner metadata")).keySet());
            }
        }
        return paths;
    }

    /**
     * Matches JSON directly under font, lang, items or atlases, or deeper through the .+, in any
     * namespace, plus each namespace's sounds.json. For example,
     * "assets/minecraft/lang/en_us.json" matches.
     */
    private static boolean sharedJson(String path) {
        return path.matches("assets/[^/]+/(font|lang|items|atlases)/.+\\.json") || path.matches("assets/[^/]+/sounds\\.json");
    }

    /**
     * reserved is the earlier or Dalsalio file and owner is the incoming one. refuseConflicts is
     * on only when merging owner content into a Dalsalio file. Equal parsed JSON returns the
     * reserved bytes unchanged.
     */
    private static byte[] combine(String path, byte[] reserved, byte[] owner, boolean refuseConflicts) throws IOException {
        JsonObject result = object(reserved, path), incoming = object(owner, path);
        if (result.equals(incoming)) return reserved;
        // Atlas sources are joined as an ordered union, base first, with duplicates removed by
        // JSON equality.
        if (path.contains("/atlases/")) {
            JsonArray output = new JsonArray();
            for (JsonElement source : result.getAsJsonArray("sources")) if (!contains(output, source)) output.add(source);
            for (JsonElement source : incoming.getAsJsonArray("sources")) if (!contains(output, source)) output.add(source);
            result.add("sources", output);
            return encode(result);
        }
        // Both files must be custom_model_data range dispatches with index 0 and scale 1. Entries
        // are keyed by threshold, and an equal threshold with a different model fails. For
        // example, base 1 and 2 plus incoming 2 (same model) and 5 give 1, 2 and 5. Fallbacks must
        // match, and both absent counts as a match.
        if (path.contains("/items/")) {
            JsonObject base = result.getAsJsonObject("model"), addition = incoming.getAsJsonObject("model");
            if (!cmdDispatch(base) || !cmdDispatch(addition)) throw new IOException("Incompatible item definitions: "
                    + path + "; remap this material explicitly");
            TreeMap<Double, JsonObject> entries = new TreeMap<>();
            for (JsonElement entry : base.getAsJsonArray("entries"))
                entries.put(entry.getAsJsonObject().get("threshold").getAsDouble(), entry.getAsJsonObject());
            for (JsonElement entry : addition.getAsJsonArray("entries")) {
                JsonObject value = entry.getAsJsonObject();
                double key = value.get("threshold").getAsDouble();
                JsonObject existing = entries.get(key);
                if (existing != null && !existing.get("model").equals(value.get("model")))
                    throw new IOException("Custom model data conflict: " + path + " at " + key);
                entries.put(key, value);
            }
            if (!Objects.equals(base.get("fallback"), addition.get("fallback")))
                throw new IOException("Different item fallbacks: " + path);
            JsonArray merged = new JsonArray();
            entries.values().forEach(merged::add);
            base.add("entries", merged);
            return encode(result);
        }
        // Owner providers come first, followed by any HUD providers not already present, and all
        // other top-level keys come from the owner's file.
        if (path.contains("/font/")) {
            if (!result.has("providers") || !incoming.has("providers"))
                throw new IOException("Missing font providers: " + path);
            JsonArray output = new JsonArray();
            JsonArray ownerProviders = incoming.getAsJsonArray("providers"), hudProviders = result.getAsJsonArray("providers");
            // An owner provider that is not identical to a HUD provider must not define any code
            // point the HUD uses. Provider types other than bitmap, space and reference are
            // refused while the HUD uses glyphs, because glyphs cannot list their coverage.
            if (refuseConflicts) {
                Set<Integer> used = new HashSet<>();
                for (JsonElement provider : hudProviders) used.addAll(glyphs(provider.getAsJsonObject()));
                for (JsonElement provider : ownerProviders) {
                    if (contains(hudProviders, provider)) continue;
                    Set<Integer> overlap = glyphs(provider.getAsJsonObject());
                    overlap.retainAll(used);
                    if (!overlap.isEmpty()) throw new IOException("Font glyph conflict in " + path
                            + " at U+" + Integer.toHexString(overlap.iterator().next()).toUpperCase(Locale.ROOT));
                    String type = provider.getAsJsonObject().get("type").getAsString().replace("minecraft:", "");
                    if (!used.isEmpty() && !Set.of("bitmap", "space", "reference").contains(type))
                        throw new IOException("Cannot verify HUD glyph compatibility for " + type
                                + " provider in " + path + "; use a separate named font");
                }
            }
            for (JsonElement provider : ownerProviders) if (!contains(output, provider)) output.add(provider);
            for (JsonElement provider : hudProviders) if (!contains(output, provider)) output.add(provider);
            incoming.add("providers", output);
            return encode(incoming);
        }
        // Incoming keys overwrite the base. Against Dalsalio, any key whose value differs fails.
        for (var entry : incoming.entrySet()) {
            if (refuseConflicts && result.has(entry.getKey()) && !result.get(entry.getKey()).equals(entry.getValue()))
                throw new IOException("Conflicting Dalsalio JSON key: " + path + " -> " + entry.getKey());
            // Between owner packs, a sounds.json event without "replace": true keeps both lists,
            // so an earlier [a] and a new [b] become [a,b]; with replace true the new list stands
            // alone.
            if (!refuseConflicts && path.endsWith("/sounds.json") && result.has(entry.getKey()) && entry.getValue().isJsonObject()) {
                JsonObject definition = entry.getValue().getAsJsonObject();
                JsonObject existing = result.getAsJsonObject(entry.getKey());
                if (!definition.has("replace") || !definition.get("replace").getAsBoolean()) {
                    JsonArray sounds = new JsonArray();
                    if (existing.has("sounds")) sounds.addAll(existing.getAsJsonArray("sounds"));
                    if (definition.has("sounds")) sounds.addAll(definition.getAsJsonArray("sounds"));
                    definition.add("sounds", sounds);
                }
            }
            result.add(entry.getKey(), entry.getValue());
        }
        return encode(result);
    }

    /**
     * True only for a range_dispatch on custom_model_data that reads index 0 with scale 1, with or
     * without the minecraft: prefix; a null model is false.
     */
    private static boolean cmdDispatch(JsonObject model) {
        return model != null && model.has("type") &&
                model.get("type").getAsString().replace("minecraft:", "").equals("range_dispatch") &&
                model.has("property") && model.get("property").getAsString().replace("minecraft:", "").equals("custom_model_data") &&
                (!model.has("index") || model.get("index").getAsInt() == 0) &&
                (!model.has("scale") || model.get("scale").getAsDouble() == 1D);
    }

    private static Set<Integer> glyphs(JsonObject provider) {
        HashSet<Integer> values = new HashSet<>();
        if (provider.has("chars")) for (JsonElement row : provider.getAsJsonArray("chars"))
            row.getAsString().codePoints().filter(value -> value != 0 && value != 32).forEach(values::add);
        if (provider.has("advances")) for (String key : provider.getAsJsonObject("advances").keySet())
            key.codePoints().forEach(values::add);
        return values;
    }

    /**
     * The HUD's glyph set is built from the Dalsalio version of the font. Each owner provider that
     * is not a HUD provider is then walked through any reference chain, starting with this font's
     * own path already marked as visited.
     */
    private static void checkReferences(String path, Map<String, byte[]> reserved, Map<String, byte[]> owner) throws IOException {
        Set<Integer> used = new HashSet<>();
        for (JsonElement provider : object(reserved.get(path), path).getAsJsonArray("providers"))
            used.addAll(glyphs(provider.getAsJsonObject()));
        JsonArray ownerProviders = object(owner.get(path), path).getAsJsonArray("providers");
        JsonArray hudProviders = object(reserved.get(path), path).getAsJsonArray("providers");
        for (JsonElement provider : ownerProviders)
            if (!contains(hudProviders, provider))
                validateReferencedProvider(path, provider.getAsJsonObject(), used, reserved, owner, new HashSet<>(Set.of(path)));
    }

    /**
     * A reference id such as "foo:bar" resolves to assets/foo/font/bar.json, and "bar" resolves to
     * assets/minecraft/font/bar.json. The owner copy is preferred over the Dalsalio one. When
     * neither exists, only the three built-in include fonts are accepted.
     */
    private static void validateReferencedProvider(String fontPath, JsonObject provider, Set<Integer> used,
                                                   Map<String, byte[]> reserved, Map<String, byte[]> owner,
                                                   Set<String> visited) throws IOException {
        String type = provider.get("type").getAsString().replace("minecraft:", "");
        Set<Integer> overlap = glyphs(provider);
        overlap.retainAll(used);
        if (!overlap.isEmpty()) throw new IOException("Referenced font glyph conflict in " + fontPath
                + " at U+" + Integer.toHexString(overlap.iterator().next()).toUpperCase(Locale.ROOT));
        if (type.equals("reference")) {
            String id = provider.get("id").getAsString();
            if (!id.contains(":")) id = "minecraft:" + id;
            String path = "assets/" + id.replace(":", "/font/") + ".json";
            // visited acts as the current path stack: a font is removed after its subtree is
            // checked. The same font reached through two branches therefore passes, while a real
            // cycle fails.
            if (!visited.add(path)) throw new IOException("Font reference cycle: " + path);
            byte[] value = owner.getOrDefault(path, reserved.get(path));
            if (value == null) {
                if (!Set.of("minecraft:include/default", "minecraft:include/space", "minecraft:include/unifont")
                        .contains(id)) throw new IOException("Cannot verify font reference: " + id);
            } else for (JsonElement child : object(value, path).getAsJsonArray("providers"))
                validateReferencedProvider(path, child.getAsJsonObject(), used, reserved, owner, visited);
            visited.remove(path);
        } else if (!used.isEmpty() && !Set.of("bitmap", "space").contains(type))
            throw new IOException("Cannot verify HUD glyph compatibility for " + type
                    + " provider in " + fontPath + "; use a separate named font");
    }

    /**
     * Linear search by JSON equality, used to keep merged arrays ordered and free of duplicates.
     */
    private static boolean contains(JsonArray array, JsonElement value) {
        for (JsonElement element : array) if (element.equals(value)) return true;
        return false;
    }

    /**
     * A missing file or any JSON that is not an object becomes an IOException naming the source.
     */
    private static JsonObject object(byte[] raw, String source) throws IOException {
        try {
            if (raw == null) throw new IllegalArgumentException("missing");
            return JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException failure) { throw new IOException("Invalid JSON: " + source, failure); }
    }

    private static byte[] encode(JsonElement value) { return JSON.toJson(value).getBytes(StandardCharsets.UTF_8); }

    /**
     * Entries are hashed in key order as key bytes, a zero byte, then the SHA-256 of the value.
     * Equal content therefore gives equal hex whatever the map's order, and the separator keeps
     * each key apart from the value hash that follows.
     */
    private static String fingerprint(Map<String, byte[]> files) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (var file : new TreeMap<>(files).entrySet()) {
                digest.update(file.getKey().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(MessageDigest.getInstance("SHA-256").digest(file.getValue()));
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    private static String sha(byte[] value) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value)); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * fingerprint is either "" or "-server-" followed by hex, as built at the end of merge.
     */
    public record Result(Map<String, byte[]> entries, Map<String, byte[]> visibleBars, String fingerprint) {}

    /**
     * Counters that count down across all reads in one merge or externalResources call.
     */
    private static final class Budget {
        long bytes; int files;
        Budget(long bytes, int files) {
            if (bytes < 1 || files < 1) throw new IllegalArgumentException("Pack limits must be positive");
            this.bytes = bytes; this.files = files;
        }
        byte[] read(InputStream input) throws IOException {
            // The file count drops before any byte is read, so with files set to 1 the first read
            // passes and the second fails.
            if (--files < 0) throw new IOException("Owner resource packs exceed max-files");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16_384]; int read;
            while ((read = input.read(buffer)) != -1) {
                // The limit is checked after each chunk, so the read stops within one 16 KiB
                // buffer of the limit; reaching exactly zero is still allowed.
                bytes -= read;
                if (bytes < 0) throw new IOException("Owner resource packs exceed max-uncompressed-mb");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
