/*
 * Turns a font's config into JSON provider objects for a resource pack and lists the texture files
 * those providers refer to. Each entry under providers becomes a bitmap or space provider, and an
 * advances section adds one more space provider at the end. buildProviders serialises them in that
 * order and applies a shared default ascent. getReferencedTextures resolves each texture path
 * under a textures folder.
 */
package sk.dalsalio.hud.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonObject;

public class PackFont {

    private final String key;
    private final List<FontProvider> providers = new ArrayList<>();

    public PackFont(ConfigurationSection section) {
        // Unlike the other model keys, the font key keeps its original case.
        this.key = section.getName();

        if (section.isConfigurationSection("providers")) {
            ConfigurationSection ps = section.getConfigurationSection("providers");
            for (String pk : ps.getKeys(false)) {
                ConfigurationSection p = ps.getConfigurationSection(pk);
                if (p != null) providers.add(FontProvider.from(p));
            }
        }

        // Appended after the listed providers, so it always comes last in the built JSON.
        if (section.isConfigurationSection("advances"))
            providers.add(FontProvider.fromAdvances(section.getConfigurationSection("advances")));
    }

    public String getKey() { return key; }

    public List<JsonObject> buildProviders(int defaultAscent) {
        List<JsonObject> jsonProviders = new ArrayList<>();
        for (FontProvider provider : providers) jsonProviders.add(provider.toJson(defaultAscent));
        return jsonProviders;
    }

    public List<File> getReferencedTextures(File textureDir) {
        List<File> files = new ArrayList<>();
        for (FontProvider provider : providers) {
            // Providers without a texture are skipped, and each texture resolves to
            // textureDir/textures/<path>.
            if (provider.texturePath != null)
                files.add(new File(textureDir, "textures/" + provider.texturePath));
        }
        return files;
    }

    private static class FontProvider {
        private final String type;
        private final String texturePath;
        private final int height;
        private final Integer ascent;
        private final List<String> chars;
        private final ConfigurationSection advances;

        private FontProvider(String type, String texturePath, int height, Integer ascent, List<String> chars, ConfigurationSection advances) {
            this.type = type;
            this.texturePath = texturePath;
            this.height = height;
            this.ascent = ascent;
            this.chars = chars;
            this.advances = advances;
        }

        static FontProvider from(ConfigurationSection section) {
            String explicitType = section.getString("type", null);
            String texture = section.getString("texture", null);
            // An explicit type wins. Otherwise a string texture means bitmap, and no texture means
            // space.
            String type = explicitType != null ? explicitType : (section.isString("texture") ? "bitmap" : "space");

            int height = section.getInt("height", 8);
            // Null marks an ascent that was not given as an integer, which lets toJson fall back
            // to 0.
            Integer ascent = section.isInt("ascent") ? section.getInt("ascent") : null;
            List<String> chars = section.getStringList("chars");

            return new FontProvider(type, texture, height, ascent, chars, null);
        }

        static FontProvider fromAdvances(ConfigurationSection advances) {
            return new FontProvider("space", null, 0, null, null, advances);
        }

        JsonObject toJson(int defaultAscent) {
            JsonObject obj = new JsonObject();
            obj.addProperty("type", type);

            // Space providers emit only type and advances. One built by from, which has no
            // advances section, gets an empty advances object.
            if ("space".equalsIgnoreCase(type)) {
                JsonObject advancesObj = new JsonObject();
                if (advances != null) {
                    for (String charKey : advances.getKeys(false))
                        advancesObj.addProperty(charKey, advances.getDouble(charKey));
                }
                obj.add("advances", advancesObj);
                return obj;
            }

            if (texturePath != null)
                obj.addProperty("file", "enorialshud:font/" + texturePath);
            obj.addProperty("height", height);
            // A non-zero default overrides every provider's own ascent. Default 0 with ascent 7
            // gives 7, default 3 gives 3, and no ascent with default 0 gives 0.
            obj.addProperty("ascent", defaultAscent != 0 ? defaultAscent : (ascent != null ? ascent : 0));

            JsonArray arr = new JsonArray();
            if (chars != null) for (String c : chars) arr.add(c);
            obj.add("chars", arr);
            return obj;
        }
    }
}
