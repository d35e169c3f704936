/*
 * Copies the minimap shader includes, frame textures and frame fonts from the classpath into a
 * resource pack root. Unless the client profile uses legacy terrain, it then derives skin-head
 * fonts from the pose fonts already in that root. Each derived font is the pose font for the same
 * frame, with every bitmap provider's ascent pushed far down and stepped per frame. A second
 * motion set is written when camera terrain is on.
 */
package sk.dalsalio.hud.avatar;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import sk.dalsalio.hud.compat.ClientRenderProfile;
import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

public final class HeadMapFont {
    /** Base downward ascent of the skin-head glyphs; each frame drops a further 4096. */
    public static final int ASCENT = 4_250_000;
    private HeadMapFont() {}

    public static void build(Path root) throws IOException {
        build(root, ClientRenderProfile.nativeProfile());
    }

    /**
     * Every copy overwrites an existing file, and a resource missing from the classpath stops the
     * build with an IOException after any earlier files have been written.
     */
    public static void build(Path root, ClientRenderProfile profile) throws IOException {
        for (String file : new String[]{
                "data_util.glsl", "vertex_main.glsl", "fragment_main.glsl", "frame.glsl"
        }) {
            String resource = "assets/minecraft/shaders/include/guiminimap/" + file;
            try (InputStream input = HeadMapFont.class.getResourceAsStream("/default/pack/" + resource)) {
                if (input == null) {
                    throw new IOException("Missing head transport decoder: " + resource);
                }
                Path target = root.resolve(resource);
                Files.createDirectories(target.getParent());
                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // There are six tiers, each with a circle and a square frame texture and 36 frame fonts
        // named v00 to v35.
        for (int tier = 0; tier < 6; tier++) {
            for (String shape : new String[]{"circle", "square"}) {
                copy(root, "assets/dalsalio_gui/textures/font/frame_" + tier + "_" + shape + ".png");
            }
            for (int frame = 0; frame < 36; frame++) {
                copy(root, String.format(
                        Locale.ROOT, "assets/dalsalio_gui/font/frame_%d/v%02d.json", tier, frame
                ));
            }
        }
        // With legacy terrain only the copied files are produced, and no skin_head fonts.
        if (profile.legacyTerrain()) {
            return;
        }
        Path fonts = root.resolve("assets/dalsalio_gui/font");
        for (int frame = 0; frame < 36; frame++) {
            String name = String.format(Locale.ROOT, "v%02d.json", frame);
            // The pose fonts are read from root, so they must exist there before this runs; camera
            // terrain takes pose_raster, otherwise pose_radar.
            JsonObject camera = JsonParser.parseString(Files.readString(
                    fonts.resolve((profile.cameraTerrain() ? "pose_raster/" : "pose_radar/") + name)))
                    .getAsJsonObject();
            for (JsonElement item : camera.getAsJsonArray("providers")) {
                JsonObject provider = item.getAsJsonObject();
                if (provider.has("type") && provider.get("type").getAsString().equals("bitmap")) {
                    // For example, frame 3 gets -4_250_000 - 3 * 4_096 = -4_262_288; providers
                    // that aren't bitmaps keep their values.
                    provider.addProperty("ascent", -ASCENT - frame * 4_096);
                }
            }
            Path skin = fonts.resolve("skin_head/" + name);
            Files.createDirectories(skin.getParent());
            Files.writeString(skin, camera.toString());
            if (profile.cameraTerrain()) {
                // Motion frames always come from pose_radar and start from a deeper base, so frame
                // 3 gets -4_512_288.
                JsonObject motion = JsonParser.parseString(Files.readString(
                        fonts.resolve("pose_radar/" + name))).getAsJsonObject();
                for (JsonElement item : motion.getAsJsonArray("providers")) {
                    JsonObject provider = item.getAsJsonObject();
                    if (provider.has("type") && provider.get("type").getAsString().equals("bitmap")) {
                        provider.addProperty("ascent", -4_500_000 - frame * 4_096);
                    }
                }
                Path motionSkin = fonts.resolve("skin_head_motion/" + name);
                Files.createDirectories(motionSkin.getParent());
                Files.writeString(motionSkin, motion.toString());
            }
        }
    }

    /**
     * The classpath location and the pack location come from the same relative path.
     */
    private static void copy(Path root, String resourcePath) throws IOException {
        try (InputStream input = HeadMapFont.class.getResourceAsStream("/default/pack/" + resourcePath)) {
            if (input == null) {
                throw new IOException("Missing minimap frame: " + resourcePath);
            }
            Path output = root.resolve(resourcePath);
            Files.createDirectories(output.getParent());
            Files.copy(input, output, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
