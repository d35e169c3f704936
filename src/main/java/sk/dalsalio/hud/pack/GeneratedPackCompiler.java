/*
 * Turns a generator resource pack, given as ZIP bytes, into a smaller pack whose item models use
 * item definitions, then stores it so the same content always gives the same bytes. readZip
 * unpacks and bounds the archive. compile rewrites and prunes it, using the vanilla path list and
 * vanilla item definitions loaded by the constructor plus a caller-supplied set of base-bundle
 * paths. hash and writeZip then fingerprint and store the result. JSON is re-emitted through
 * encode with sorted keys and maps are kept in TreeMaps, which keeps output bytes and hash stable.
 */
package sk.dalsalio.hud.pack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import sk.dalsalio.lib.gson.Gson;
import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

public final class GeneratedPackCompiler {
    /**
     * Every vanilla resource path, one per line of the first constructor stream; compile accepts
     * these as dependencies that do not have to be inside the generated pack.
     */
    private final Set<String> vanilla;
    /**
     * Vanilla item definitions keyed by full pack path, such as assets/minecraft/items/stick.json,
     * used as the starting point when a model has legacy overrides but the pack ships no item
     * definition for it.
     */
    private final JsonObject vanillaItems;

    /**
     * A null stream is rejected up front; otherwise both streams are closed by the
     * try-with-resources even if parsing fails, and \R splits on any line-break style so CRLF
     * lists give the same set.
     */
    public GeneratedPackCompiler(final InputStream vanillaPaths, final InputStream items) throws IOException {
        if (vanillaPaths == null || items == null) throw new IOException("Missing vanilla resource compatibility registry");
        try (vanillaPaths; items) {
            vanilla = new HashSet<>(Arrays.asList(new String(vanillaPaths.readAllBytes(), StandardCharsets.UTF_8).split("\\R")));
            vanillaItems = JsonParser.parseReader(new InputStreamReader(items, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * Reads every non-directory entry into a path-sorted map. maxFiles caps the entry count and
     * maxUncompressed caps the sum of decompressed bytes over all entries, counted while streaming
     * so an oversized entry stops early instead of being fully buffered.
     */
    public static Map<String, byte[]> readZip(final byte[] bytes, final long maxUncompressed, final int maxFiles) throws IOException {
        TreeMap<String, byte[]> result = new TreeMap<>();
        Set<String> locations = new HashSet<>();
        long total = 0L;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String path = entry.getName();
                if (entry.isDirectory()) continue;
                validPath(path);
                // Duplicates are found case-insensitively, so a.json and A.json in one archive are
                // rejected even though the map keys would differ.
                if (!locations.add(path.toLowerCase(Locale.ROOT))) throw new IOException("Duplicate generated path: " + path);
                // Checked before the entry is read: with maxFiles 2 the third file throws.
                if (result.size() >= maxFiles) throw new IOException("Generated pack exceeds max-files");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int read;
                while ((read = zip.read(buffer)) != -1) {
                    total += read;
                    if (total > maxUncompressed) throw new IOException("Generated pack exceeds byte limit");
                    out.write(buffer, 0, read);
                }
                byte[] content = out.toByteArray();
                // -1 means the header gave no CRC; only entries with a known CRC are checked
                // against the decompressed content.
                if (entry.getCrc() != -1L) {
                    CRC32 crc = new CRC32();
                    crc.update(content);
                    if (crc.getValue() != entry.getCrc()) throw new IOException("Generated ZIP CRC mismatch: " + path);
                }
                result.put(path, content);
            }
        }
        // compile parses this file first, so a pack without it is refused here.
        if (!result.containsKey("pack.mcmeta")) throw new IOException("Generated pack has no root pack.mcmeta");
        return result;
    }

    /**
     * Builds the output in three passes: copy the assets tree while rejecting reserved namespaces
     * and unported shaders, convert legacy item-model overrides into item definitions, then keep
     * only files reachable from root resources. Anything it cannot convert throws IOException
     * instead of yielding a partial pack.
     */
    public Output compile(final Map<String, byte[]> generated, final Set<String> dalsalioPaths) throws IOException {
        JsonObject meta = object(generated.get("pack.mcmeta"), "pack.mcmeta");
        if (meta.has("filter") || meta.has("overlays")) throw new IOException("Generated filters/overlays require explicit conversion");
        TreeMap<String, byte[]> out = new TreeMap<>();
        for (Map.Entry<String, byte[]> entry : generated.entrySet()) {
            String path = entry.getKey(); validPath(path);
            // Files outside assets/, including the generator's own pack.mcmeta, are not carried
            // over and end up in Output.removed.
            if (!path.startsWith("assets/")) continue;
            if (path.startsWith("assets/enorialshud/") || path.startsWith("assets/dalsalio_gui/")) {
                throw new IOException("Generator contains reserved HUD resources: " + path);
            }
            if (!path.contains("/shaders/")) { out.put(path, entry.getValue()); continue; }
            // The translucent entity shader is dropped; any other shader
            // requires a deliberate reviewed conversion.
            if (!path.matches("assets/minecraft/shaders/core/rendertype_entity_translucent\\.(vsh|fsh|json)")) throw new IOException("Generated shader needs a reviewed 26.2 port: " + path);
        }
        int migrated = 0;
        // Iterates a snapshot of the keys because new item definitions are put into out inside the
        // loop.
        for (String path : new ArrayList<>(out.keySet())) {
            if (!path.contains("/models/") || !path.endsWith(".json")) continue;
            JsonObject model = object(out.get(path), path);
            if (model.has("overrides")) {
                if (!path.contains("/models/item/")) throw new IOException("Unsupported legacy override location: " + path);
                // overrides is removed from the model even when no item definition is built, for
                // example when the pack already ships one at the matching items path.
                JsonArray overrides = model.getAsJsonArray("overrides"); model.remove("overrides");
                if (!overrides.isEmpty()) {
                    // Maps assets/ns/models/item/x.json to assets/ns/items/x.json.
                    String itemPath = path.replace("/models/item/", "/items/");
                    if (!out.containsKey(itemPath)) {
                        JsonObject item = vanillaItems.has(itemPath) ? vanillaItems.getAsJsonObject(itemPath).deepCopy() : new JsonObject();
                        // Without a vanilla model node the fallback renders this model itself via
                        // id: assets/foo/models/item/sword.json gives foo:item/sword.
                        JsonObject fallback = item.has("model") ? item.getAsJsonObject("model").deepCopy() : modelNode(id(path, "models", ".json"));
                        TreeSet<Double> thresholds = new TreeSet<>();
                        for (JsonElement element : overrides) {
                            JsonObject predicate = element.getAsJsonObject().getAsJsonObject("predicate");
                            // Only predicates made of exactly the custom_model_data key can become
                            // a range dispatch; a missing predicate also throws here, which
                            // guarantees the predicate lookups in the next loop succeed.
                            if (predicate == null || !predicate.keySet().equals(Set.of("custom_model_data"))) throw new IOException("Unsupported legacy predicate in " + path + ": " + predicate);
                            double value = predicate.get("custom_model_data").getAsDouble(); if (!Double.isFinite(value)) throw new IOException("Invalid custom model data in " + path);
                            thresholds.add(value);
                        }
                        JsonArray entries = new JsonArray(); int lastSource = -1;
                        // For each ascending threshold, picks the last override whose value is at
                        // or below it, since a later legacy match wins. With overrides [1→a, 3→b,
                        // 2→c], threshold 1 picks a, 2 picks c, and 3 also picks c (index 2 beats
                        // index 1), so 3 is skipped, giving entries 1→a and 2→c.
                        for (double threshold : thresholds) {
                            int source = -1;
                            for (int i = 0; i < overrides.size(); i++) if (overrides.get(i).getAsJsonObject().getAsJsonObject("predicate").get("custom_model_data").getAsDouble() <= threshold) source = i;
                            if (source == lastSource) continue; // Skip thresholds resolving to the same override as the previous one.
                            // source is never -1 here, because each threshold is the value of at
                            // least one override.
                            lastSource = source; String target = overrides.get(source).getAsJsonObject().get("model").getAsString(); JsonObject targetModel = modelNode(target);
                            // Player-skull entries keep the fallback node and only
                            // replace its base model.
                            if (itemPath.equals("assets/minecraft/items/player_head.json") && target.contains("custom/entities/player/")) {
                                targetModel = fallback.deepCopy(); targetModel.addProperty("base", target);
                            }
                            // Each entry gets the fallback's tints so it is tinted the same way as
                            // the fallback.
                            if (fallback.has("tints")) targetModel.add("tints", fallback.get("tints").deepCopy());
                            JsonObject rangeEntry = new JsonObject(); rangeEntry.addProperty("threshold", threshold); rangeEntry.add("model", targetModel); entries.add(rangeEntry);
                        }
                        // index 0 reads the first custom_model_data float; values below the lowest
                        // threshold use the fallback.
                        JsonObject dispatch = new JsonObject(); dispatch.addProperty("type", "minecraft:range_dispatch"); dispatch.addProperty("property", "minecraft:custom_model_data"); dispatch.addProperty("index", 0); dispatch.add("entries", entries); dispatch.add("fallback", fallback);
                        // migrated counts the item definitions created this way.
                        item.add("model", dispatch); item.addProperty("oversized_in_gui", true); out.put(itemPath, encode(item)); migrated++;
                    }
                }
            }
            if (model.has("textures")) {
                JsonObject textures = model.getAsJsonObject("textures");
                // Adds a missing particle texture pointing at the alphabetically first texture
                // key: keys {layer1, layer0} gain particle #layer0.
                if (textures.size() > 0 && !textures.has("particle")) textures.addProperty("particle", "#" + textures.keySet().stream().sorted().findFirst().orElseThrow());
            }
            // Player custom-entity models with the builtin/entity parent are re-parented to the
            // skull template.
            if (model.has("parent") && model.get("parent").getAsString().equals("builtin/entity") && path.contains("/custom/entities/player/")) model.addProperty("parent", "minecraft:item/template_skull");
            // Every model is re-encoded, changed or not, so its keys are sorted.
            out.put(path, encode(model));
        }
        // queue drives a breadth-first walk; required holds reached paths that exist in out;
        // textures gathers non-reference texture ids for the blocks atlas.
        Deque<String> queue = new ArrayDeque<>(); Set<String> required = new TreeSet<>(); Set<String> textures = new TreeSet<>();
        // Roots are item definitions, fonts, blockstates, equipment, particles, lang files, each
        // namespace's sounds.json and every file under assets/minecraft/textures/; anything not
        // reached from them, such as an unused model, is left out.
        for (String path : out.keySet()) if (path.matches("assets/[^/]+/(items|font|blockstates|equipment|particles|lang)/.+") || path.matches("assets/[^/]+/sounds.json") || path.startsWith("assets/minecraft/textures/")) queue.add(path);
        while (!queue.isEmpty()) {
            String path = queue.removeFirst(); if (required.contains(path)) continue;
            if (!out.containsKey(path)) {
                // Absent paths may come from vanilla or the base Dalsalio bundle;
                // anything else means the pack is incomplete.
                if (!vanilla.contains(path) && !dalsalioPaths.contains(path)) throw new IOException("Missing generated resource dependency: " + path);
                continue;
            }
            // A file's .mcmeta sidecar is kept along with it when present.
            required.add(path); if (out.containsKey(path + ".mcmeta")) queue.add(path + ".mcmeta");
            if (!path.endsWith(".json")) continue;
            JsonObject json = object(out.get(path), path);
            if (path.contains("/models/")) {
                if (json.has("parent")) dependency(queue, json.get("parent").getAsString(), "models", ".json");
                // Values starting with # point at another texture key and name no file; the rest
                // are qualified, e.g. block/stone becomes minecraft:block/stone.
                if (json.has("textures")) for (JsonElement e : json.getAsJsonObject("textures").entrySet().stream().map(Map.Entry::getValue).toList()) { String v = e.getAsString(); dependency(queue, v, "textures", ".png"); if (!v.startsWith("#")) textures.add(qualified(v)); }
            }
            if (path.contains("/items/") || path.contains("/models/") || path.contains("/blockstates/")) modelRefs(json, queue);
            if (path.contains("/font/")) for (JsonElement e : json.getAsJsonArray("providers")) { JsonObject p = e.getAsJsonObject(); String type = p.get("type").getAsString().replace("minecraft:", ""); if ("bitmap".equals(type)) dependency(queue,p.get("file").getAsString(),"textures",".png"); else if ("ttf".equals(type)) dependency(queue,p.get("file").getAsString(),"font",".ttf"); else if ("reference".equals(type)) dependency(queue,p.get("id").getAsString(),"font",".json"); }
            // Sound entries of type event point at another event rather than a file, so they are
            // skipped; unqualified names take the namespace of the sounds.json folder, e.g. step
            // in assets/foo/sounds.json becomes assets/foo/sounds/step.ogg.
            if (path.endsWith("/sounds.json")) for (JsonElement event : json.entrySet().stream().map(Map.Entry::getValue).toList()) for (JsonElement sound : event.getAsJsonObject().getAsJsonArray("sounds")) { if (sound.isJsonObject() && sound.getAsJsonObject().has("type") && sound.getAsJsonObject().get("type").getAsString().equals("event")) continue; String sid = sound.isJsonPrimitive()?sound.getAsString():sound.getAsJsonObject().get("name").getAsString(); dependency(queue,sid.contains(":")?sid:path.split("/")[1]+":"+sid,"sounds",".ogg"); }
            if (path.contains("/particles/")) for (JsonElement tex : json.getAsJsonArray("textures")) dependency(queue,tex.getAsString(),"textures/particle",".png");
            // Each layers key names the equipment layer type, which picks the texture subfolder.
            if (path.contains("/equipment/")) for (Map.Entry<String, JsonElement> layers : json.getAsJsonObject("layers").entrySet()) for (JsonElement layer : layers.getValue().getAsJsonArray()) dependency(queue, layer.getAsJsonObject().get("texture").getAsString(),"textures/entity/equipment/"+layers.getKey(),".png");
        }
        TreeMap<String, byte[]> result = new TreeMap<>();
        // Only reached files are output, and JSON among them is re-encoded canonically.
        for (String path : required) result.put(path, path.endsWith(".json") ? encode(object(out.get(path), path)) : out.get(path));
        JsonObject atlas = new JsonObject(); JsonArray atlasSources = new JsonArray();
        for (String texture : textures) { JsonObject source = new JsonObject(); source.addProperty("type", "minecraft:single"); source.addProperty("resource", texture); atlasSources.add(source); }
        // The blocks atlas lists each gathered texture as a single source and is written only when
        // there is at least one; it replaces any reached file at that path.
        atlas.add("sources", atlasSources); if (!atlasSources.isEmpty()) result.put("assets/minecraft/atlases/blocks.json", encode(atlas));
        JsonObject pack = new JsonObject(); pack.addProperty("description", "Generated server models and items + Dalsalio compatibility");
        // The generator's pack.mcmeta is replaced by a fresh one with format 88.0 as both bounds.
        pack.add("min_format", JsonParser.parseString("[88,0]")); pack.add("max_format", JsonParser.parseString("[88,0]"));
        JsonObject packMcmeta = new JsonObject(); packMcmeta.add("pack", pack);
        result.put("pack.mcmeta", encode(packMcmeta));
        // removed lists input paths absent from the result; pack.mcmeta is never listed since the
        // result always holds a rewritten one.
        TreeSet<String> removed = new TreeSet<>(generated.keySet()); removed.removeAll(result.keySet());
        return new Output(Collections.unmodifiableMap(result), hash(result), generated.size(), migrated, List.copyOf(removed));
    }

    /**
     * Walks any JSON tree and queues every string value under a model or base key as a model file;
     * object and array values are descended into, including model keys holding nested nodes such
     * as a range dispatch.
     */
    private static void modelRefs(final JsonElement element, final Deque<String> queue) throws IOException {
        if (element.isJsonArray()) { for (JsonElement child : element.getAsJsonArray()) modelRefs(child, queue); }
        else if (element.isJsonObject()) for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) { if ((entry.getKey().equals("model") || entry.getKey().equals("base")) && entry.getValue().isJsonPrimitive()) dependency(queue, entry.getValue().getAsString(), "models", ".json"); else if (entry.getValue().isJsonObject() || entry.getValue().isJsonArray()) modelRefs(entry.getValue(), queue); }
    }
    /**
     * Turns a resource id into a pack path and queues it: foo:item/sword with folder models and
     * ext .json gives assets/foo/models/item/sword.json. # references and builtin models are
     * ignored, an extension already present is not doubled, and validPath throws for ids that
     * would leave the tree or use illegal characters.
     */
    private static void dependency(final Deque<String> queue, final String ref, final String folder, final String ext) throws IOException {
        if (ref.startsWith("#") || ref.startsWith("builtin/") || ref.startsWith("minecraft:builtin/")) return;
        String value = qualified(ref), namespace = value.split(":", 2)[0], suffixed = value.split(":", 2)[1], path = "assets/" + namespace + "/" + folder + "/" + suffixed + (suffixed.endsWith(ext) ? "" : ext);
        validPath(path); queue.add(path);
    }
    private static String qualified(final String value) { return value.contains(":") ? value : "minecraft:" + value; }
    private static String id(final String path, final String folder, final String ext) { String[] p = path.split("/"); return p[1] + ":" + path.substring(path.indexOf("/" + folder + "/") + folder.length() + 2, path.length() - ext.length()); }
    private static JsonObject modelNode(final String model) { JsonObject node = new JsonObject(); node.addProperty("type", "minecraft:model"); node.addProperty("model", model); return node; }
    /**
     * Rejects blank and absolute paths, backslashes, colons, NUL characters and empty, . or ..
     * segments (the -1 split keeps a trailing empty segment, so a/ fails); paths under assets/
     * must also use only lowercase letters, digits, _, ., / and -.
     */
    public static void validPath(final String path) throws IOException { if (path.isBlank() || path.startsWith("/") || path.contains("\\") || path.contains(":") || path.indexOf(0) >= 0 || Arrays.stream(path.split("/", -1)).anyMatch(part -> part.isEmpty() || part.equals(".") || part.equals("..")) || (path.startsWith("assets/") && !path.matches("[a-z0-9_./-]+"))) throw new IOException("Unsafe generated path: " + path); }
    /**
     * A parse failure, a non-object root or null bytes all become an IOException naming the path.
     */
    public static JsonObject object(final byte[] bytes, final String path) throws IOException { try { return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject(); } catch (RuntimeException e) { throw new IOException("Invalid generated JSON: " + path, e); } }
    /**
     * canonical sorts object keys before compact serialisation, so equal JSON content always gives
     * equal bytes.
     */
    public static byte[] encode(final JsonElement element) { return new Gson().toJson(canonical(element)).getBytes(StandardCharsets.UTF_8); }
    /**
     * Object keys are rebuilt in sorted order at every depth; array order is kept.
     */
    private static JsonElement canonical(final JsonElement element) { if (element.isJsonObject()) { JsonObject out = new JsonObject(); for (String key : new TreeSet<>(element.getAsJsonObject().keySet())) out.add(key, canonical(element.getAsJsonObject().get(key))); return out; } if (element.isJsonArray()) { JsonArray out = new JsonArray(); element.getAsJsonArray().forEach(e -> out.add(canonical(e))); return out; } return element; }
    /**
     * Digests each path then its bytes in sorted path order, with a zero byte after each part, so
     * the hash does not depend on map iteration order.
     */
    public static String hash(final Map<String, byte[]> files) { try { MessageDigest d = MessageDigest.getInstance("SHA-256"); for (var e : new TreeMap<>(files).entrySet()) { d.update(e.getKey().getBytes(StandardCharsets.UTF_8)); d.update((byte)0); d.update(e.getValue()); d.update((byte)0); } return HexFormat.of().formatHex(d.digest()); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * Writes a temp file in the target directory and moves it over the target, atomically where
     * the file system allows, so the target is never half-written. Sorted entries with time 0 make
     * the same files give the same archive bytes. The finally removes the temp file only if the
     * move did not happen.
     */
    public static void writeZip(final Path path, final Map<String, byte[]> files) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent()); Path temp = Files.createTempFile(path.toAbsolutePath().getParent(), "generated-", ".tmp");
        try { try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temp))) { for (var entry : new TreeMap<>(files).entrySet()) { ZipEntry z = new ZipEntry(entry.getKey()); z.setTime(0L); zip.putNextEntry(z); zip.write(entry.getValue()); zip.closeEntry(); } } try { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException e) { Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING); } }
        finally { Files.deleteIfExists(temp); }
    }
    /**
     * sourceFiles counts input entries, convertedItems the item definitions built from overrides,
     * and removed the input paths left out.
     */
    public record Output(Map<String, byte[]> files, String hash, int sourceFiles, int convertedItems, List<String> removed) {}
}
