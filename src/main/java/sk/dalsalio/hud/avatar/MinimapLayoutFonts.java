/*
 * Clones each vNN.json font of the listed families into five banks, t1 to t5, lowering every
 * provider's ascent by a further BANK_HEIGHT per bank. A family that a bank shouldn't carry gets
 * an empty providers list there instead, but only if a file is already present.
 */
package sk.dalsalio.hud.avatar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

public final class MinimapLayoutFonts {
    /** Ascent step between the generated t1..t5 font banks. */
    public static final int BANK_HEIGHT = 5_000_000;

    private static final Set<String> FAMILIES = Set.of(
            "coords", "custom", "pose_raster", "pose_radar", "pose_icon",
            "player", "skin_head", "skin_head_motion", "hq_marker", "frame_1",
            "frame_2", "frame_3", "frame_4", "frame_5"
    );

    private MinimapLayoutFonts() {
    }

    public static void build(Path root, boolean exactCoordinates) throws IOException {
        Path fonts = root.resolve("assets/dalsalio_gui/font");
        // Without the font directory there is nothing to bank.
        if (!Files.isDirectory(fonts)) {
            return;
        }
        List<Path> sources;
        try (var files = Files.walk(fonts)) {
            // Files already under t1..t5 are left out, so bank output is never banked again.
            sources = files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().matches("v\\d\\d\\.json"))
                    .filter(path -> !fonts.relativize(path).getName(0).toString().matches("t[1-5]"))
                    .filter(path -> FAMILIES.contains(fonts.relativize(path).getName(0).toString()))
                    .toList();
        }
        for (Path source : sources) {
            Path relative = fonts.relativize(source);
            String family = relative.getName(0).toString();
            JsonObject original = JsonParser.parseString(Files.readString(source)).getAsJsonObject();
            // The original ascents are captured once per provider instance, so each bank shifts
            // from them rather than from the previous bank's value; -4_250_000 becomes -9_250_000
            // in t1 and -29_250_000 in t5.
            IdentityHashMap<JsonObject, Integer> ascents = new IdentityHashMap<>();
            for (JsonElement item : original.getAsJsonArray("providers")) {
                JsonObject provider = item.getAsJsonObject();
                if (provider.has("ascent")) {
                    ascents.put(provider, provider.get("ascent").getAsInt());
                }
            }
            for (int bank = 1; bank < 6; bank++) {
                Path target = fonts.resolve("t" + bank).resolve(relative);
                // This reads as (exact and not coords) or (a frame family of another bank): in
                // exact mode only coords is banked, and frame_N goes only to tN.
                if (exactCoordinates && !family.equals("coords")
                        || family.startsWith("frame_") && !family.equals("frame_" + bank)) {
                    // An existing file is emptied rather than left, so a family dropped from a
                    // bank no longer draws there; absent files aren't created.
                    if (Files.exists(target)) {
                        Files.writeString(target, "{\"providers\":[]}");
                    }
                    continue;
                }
                Files.createDirectories(target.getParent());
                int delta = BANK_HEIGHT * bank;
                ascents.forEach((provider, value) ->
                        provider.addProperty("ascent", value - delta));
                Files.writeString(target, original.toString());
            }
        }
    }
}
