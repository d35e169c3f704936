package sk.dalsalio.minimap.map.icon.provider;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import sk.dalsalio.hud.map.PointerIcons;
import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.map.icon.MarkerIcons;
import sk.dalsalio.minimap.map.icon.MinimapIcon;

/**
 * Icons of the marker glyphs, read from the HQ marker atlas (one 32-pixel row per glyph, its size in the first
 * pixel, the picture from 2/2), and the drawn player arrow and off-screen pointer. Only the marker presets can be
 * chosen for custom markers; the other glyphs and the pointers are special.
 */
public class DefaultMinimapIconProvider implements MinimapIconProvider {
    private static final String ATLAS = "default/pack/assets/dalsalio_gui/textures/font/hq_markers.png";
    private final Map<String, MinimapIcon> icons = new LinkedHashMap<>();
    private final Set<String> special;

    public DefaultMinimapIconProvider(DalsalioMinimap plugin) {
        try (InputStream resource = plugin.owner().getResource(ATLAS)) {
            // getResource and ImageIO.read both return null instead of throwing. Both cases become
            // IOException and then IllegalStateException, so the provider never exists without its
            // atlas icons.
            if (resource == null) throw new IOException("Missing HQ marker atlas");
            BufferedImage atlas = ImageIO.read(resource);
            if (atlas == null) throw new IOException("Invalid HQ marker atlas");
            for (int i = 0; i < MarkerIcons.GLYPHS.size(); i++) {
                String key = MarkerIcons.GLYPHS.get(i);
                // The atlas row of this glyph is skipped but i still counts it, so later glyphs
                // keep their rows. The pointer is registered below instead.
                if (key.equals("offscreen_player")) continue;
                // The first pixel's low bytes hold the size: bits 8-15 are the width and bits 0-7
                // the height, and alpha is masked off. Example: 0x...1A10 gives 26x16.
                int size = atlas.getRGB(0, i * 32);
                registerIcon(key, MinimapIcon.fromBufferedImage(key,
                        atlas.getSubimage(2, i * 32 + 2, size >>> 8 & 255, size & 255)));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load bundled marker icons", e);
        }
        // Registered after the atlas, so these replace any atlas icon under the same key.
        for (String key : new String[] {"player", "offscreen_player"}) registerIcon(key, PointerIcons.create(key));
        // Fixed here, so icons registered later through registerIcon are never special. allKeys,
        // unlike this set, is the live key view in registration order.
        special = icons.keySet().stream().filter(key -> !MarkerIcons.BUILTIN.contains(key))
                .collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public MinimapIcon getIcon(String key) {
        return icons.get(key);
    }

    @Override
    public void registerIcon(String key, MinimapIcon icon) {
        icons.put(key, icon);
    }

    @Override
    public Set<String> allKeys() {
        return icons.keySet();
    }

    @Override
    public Set<String> specialIconKeys() {
        return special;
    }
}
