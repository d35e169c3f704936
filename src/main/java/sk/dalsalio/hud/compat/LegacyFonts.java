/*
 * Rewrites font definition JSON files in an unpacked resource pack so that reference providers are
 * replaced by the providers they point to. flatten first reads each .json under
 * assets/<namespace>/font into a map keyed by namespace:path. Then, for each font holding at least
 * one reference provider, it builds an expanded provider list through expand and writes it over
 * the same file. expand recurses through references, caching finished lists for the whole run and
 * tracking the current chain to detect cycles. Fonts with no reference provider are not rewritten.
 */
package sk.dalsalio.hud.compat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

final class LegacyFonts {
    private LegacyFonts() {}

    static void flatten(Path root) throws IOException {
        Map<String, JsonObject> fonts = new LinkedHashMap<>();
        Map<String, Path> files = new HashMap<>();
        try (var namespaces = Files.list(root.resolve("assets"))) {
            for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                Path fontRoot = namespace.resolve("font");
                if (!Files.isDirectory(fontRoot))
                    continue;
                try (var paths = Files.walk(fontRoot)) {
                    for (Path file : paths.filter(p -> p.toString().endsWith(".json")).toList()) {
                        // Ids use forward slashes and drop the .json suffix, so
                        // assets/minecraft/font/ui/bar.json becomes minecraft:ui/bar.
                        String id = namespace.getFileName() + ":"
                                + fontRoot.relativize(file).toString().replace('\\', '/').replaceFirst("\\.json$", "");
                        // Each file must parse to a JSON object, or the parser throws and
                        // flattening stops.
                        fonts.put(id, JsonParser.parseString(Files.readString(file)).getAsJsonObject());
                        files.put(id, file);
                    }
                }
            }
        }
        Map<String, JsonArray> expanded = new HashMap<>();
        for (Map.Entry<String, JsonObject> font : fonts.entrySet()) {
            JsonArray providers = font.getValue().getAsJsonArray("providers");
            if (providers == null)
                continue;
            boolean hasReference = false;
            for (JsonElement element : providers)
                if (reference(element.getAsJsonObject()))
                    hasReference = true;
            if (!hasReference)
                continue;
            // The copy keeps every other field of the font and replaces only providers, while the
            // map keeps the original for later expansions.
            JsonObject updated = font.getValue().deepCopy();
            updated.add("providers", expand(font.getKey(), fonts, expanded, new LinkedHashSet<>()));
            Files.writeString(files.get(font.getKey()), updated.toString());
        }
    }

    private static boolean reference(JsonObject provider) {
        String type = provider.has("type") ? provider.get("type").getAsString() : "";
        return type.equals("reference") || type.equals("minecraft:reference");
    }

    private static JsonArray expand(String id, Map<String, JsonObject> fonts,
                                    Map<String, JsonArray> expanded, Set<String> stack) throws IOException {
        // Cached lists are reused when several fonts refer to the same target, so each font is
        // expanded once per run.
        if (expanded.containsKey(id))
            return expanded.get(id);
        // The stack holds the chain being expanded; meeting an id already on it, as in a to b to
        // a, throws with the chain shown as [a, b] -> a.
        if (!stack.add(id))
            throw new IOException("Cyclic legacy font reference: " + stack + " -> " + id);
        JsonObject font = fonts.get(id);
        if (font == null)
            throw new IOException("Missing legacy font reference: " + id);
        // Example: font a with providers [A, reference b] and font b with [B] yields [A, B] for a.
        JsonArray output = new JsonArray();
        for (JsonElement element : font.getAsJsonArray("providers")) {
            JsonObject provider = element.getAsJsonObject();
            if (reference(provider)) {
                String child = provider.get("id").getAsString();
                // A reference without a namespace defaults to minecraft, so id ui becomes
                // minecraft:ui.
                if (!child.contains(":"))
                    child = "minecraft:" + child;
                for (JsonElement target : expand(child, fonts, expanded, stack))
                    output.add(target.deepCopy());
            } else {
                output.add(element.deepCopy());
            }
        }
        stack.remove(id);
        expanded.put(id, output);
        return output;
    }

}
