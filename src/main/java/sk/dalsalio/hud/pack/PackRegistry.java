/*
 * Lookup tables filled while a pack is built and read by the renderer: single glyphs and step
 * lists keyed by folder, holder, element, layer and texture path, and text fonts keyed without the
 * path. Registering a key again replaces its entry. The tables are concurrent maps and the metrics
 * field is volatile, so one thread can register or load them while another reads. GlyphInfo either
 * names one character in one font or lists tiles drawn on top of one another.
 */
package sk.dalsalio.hud.pack;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import sk.dalsalio.hud.avatar.AvatarFont;
import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.model.FunctionData;
import sk.dalsalio.hud.util.HudFontMetrics;
import sk.dalsalio.hud.util.SpaceUtil;

/** The glyphs and fonts one pack build registered for its layouts and popups, plus the built pack's font metrics. */
public class PackRegistry {

    /** One bitmap glyph, or a texture split into tiles that the shader places at their own offsets. */
    public static final class GlyphInfo {
        /**
         * Only meaningful when font is set; composites use 0.
         */
        private final char character;
        private final String font;
        private final List<GlyphInfo> parts;
        /**
         * Pen movement after the whole glyph; for single glyphs it is stored but component() does
         * not add it.
         */
        private final int advance;

        public GlyphInfo(char character, String font, int advance) {
            this.character = character;
            this.font = font;
            this.parts = List.of();
            this.advance = advance;
        }

        public GlyphInfo(List<GlyphInfo> parts, int width, int advance) {
            this.character = 0;
            this.font = null;
            this.parts = List.copyOf(parts);
            this.advance = advance;
        }

        /** Draws the glyph; every tile starts at the same pen position and the whole advances like one glyph. */
        public Component component(PackRegistry registry) {
            // A non-null font marks a single glyph, drawn as one character in that font.
            if (this.font != null) {
                return LegacyText.font(Component.text(String.valueOf(this.character)), Key.key(this.font));
            }
            Component output = Component.empty();
            for (GlyphInfo part : this.parts) {
                Component tile = part.component(registry);
                // After each tile a negative space of its measured advance brings the pen back: a
                // tile with advance 9 is followed by space(-9).
                output = output.append(tile)
                        .append(SpaceUtil.space(-Math.round(registry.metrics().measure(tile).advance())));
            }
            // Only the composite's own advance moves the pen past it.
            return output.append(SpaceUtil.space(this.advance));
        }
    }

    /**
     * Steps are ordered from the first to the last stage; the renderer picks one by progress.
     */
    public record TextureSteps(List<GlyphInfo> steps, FunctionData function) { }

    private record TextureKey(String folder, String holder, String element, String layer, String path) { }

    private record TextKey(String folder, String holder, String element, String layer) { }

    private final Map<TextureKey, GlyphInfo> textures = new ConcurrentHashMap<>();
    private final Map<TextureKey, TextureSteps> steps = new ConcurrentHashMap<>();
    private final Map<TextKey, String> texts = new ConcurrentHashMap<>();
    /**
     * Returned directly; callers iterating it must hold its lock, as a synchronized map needs.
     */
    private final Map<Key, AvatarFont.Definition> avatarFonts = java.util.Collections.synchronizedMap(new java.util.HashMap<>());
    private volatile HudFontMetrics metrics = HudFontMetrics.empty();

    public PackRegistry() { }

    public HudFontMetrics metrics() {
        return this.metrics;
    }

    /**
     * The metrics are replaced whole; if loading throws, the previous metrics stay.
     */
    public void loadMetrics(Path pack) throws IOException {
        this.metrics = HudFontMetrics.load(pack);
    }

    public Map<Key, AvatarFont.Definition> avatarFonts() {
        return this.avatarFonts;
    }

    public void registerTextureInfo(String folder, String holder, String element, String layer, String path, GlyphInfo glyph) {
        this.textures.put(new TextureKey(folder, holder, element, layer, path), glyph);
    }

    public void registerTextureSteps(String folder, String holder, String element, String layer, String path,
                                     List<GlyphInfo> steps, FunctionData function) {
        // The step list is copied so later changes to the caller's list do not reach the registry.
        this.steps.put(new TextureKey(folder, holder, element, layer, path), new TextureSteps(List.copyOf(steps), function));
    }

    public void registerText(String folder, String holder, String element, String layer, String font) {
        this.texts.put(new TextKey(folder, holder, element, layer), font);
    }

    public GlyphInfo getTexture(String folder, String holder, String element, String layer, String path) {
        return this.textures.get(new TextureKey(folder, holder, element, layer, path));
    }

    public TextureSteps getTextureSteps(String folder, String holder, String element, String layer, String path) {
        return this.steps.get(new TextureKey(folder, holder, element, layer, path));
    }

    public String getTextFont(String folder, String holder, String element, String layer) {
        return this.texts.get(new TextKey(folder, holder, element, layer));
    }
}
