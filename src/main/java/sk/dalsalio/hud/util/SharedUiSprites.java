/*
 * Turns a properties manifest of glyph tiles into text components that draw multi-glyph sprites.
 * The constructor reads the manifest from the classpath once and maps each integer sprite id to
 * its list of tiles. at then lays out those tiles with signed spaces from SpaceUtil, so each
 * glyph, in the font dalsalio:<namespace>/ui, lands at its own offset.
 */
package sk.dalsalio.hud.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.IntFunction;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.compat.TextCompat;

/** Builds interface sprites from a glyph tile manifest of a resource pack. */
public final class SharedUiSprites {

    /**
     * One glyph of a sprite, with its offset from the sprite origin and the advance that is undone
     * after it is drawn.
     */
    private record Tile(String glyph, int x, int y, int advance) {
    }

    private final Key font;
    private final Map<Integer, List<Tile>> sprites = new HashMap<>();

    public SharedUiSprites(String namespace, String manifestPath) {
        font = Key.key("dalsalio:" + namespace + "/ui");
        Properties values = new Properties();
        try (InputStream input = SharedUiSprites.class.getResourceAsStream('/' + manifestPath)) {
            if (input == null) throw new IllegalStateException("Missing UI sprite manifest " + manifestPath);
            values.load(input);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read UI sprite manifest", error);
        }
        for (String key : values.stringPropertyNames()) {
            List<Tile> tiles = new ArrayList<>();
            // Each value is a ';'-separated list of tiles, and each tile is
            // "hexCodePoint,x,y,advance". Malformed numbers or missing fields throw from the
            // constructor.
            for (String tile : values.getProperty(key).split(";")) {
                String[] fields = tile.split(",");
                tiles.add(new Tile(
                        new String(Character.toChars(Integer.parseInt(fields[0], 16))),
                        Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                        Integer.parseInt(fields[3])));
            }
            sprites.put(Integer.parseInt(key), List.copyOf(tiles));
        }
    }

    /** Places every tile of the sprite at its offset, coloured by its row via colourAt. */
    public Component at(int sprite, int x, int y, IntFunction<TextColor> colourAt) {
        TextComponent.Builder line = Component.text();
        // An unknown sprite id fails with a NullPointerException rather than drawing nothing.
        for (Tile tile : Objects.requireNonNull(sprites.get(sprite), "Unknown UI sprite")) {
            // Example: x 10, tile.x 2 and advance 8 give space(12), the glyph, then space(-20).
            // This returns to the start, so every tile is placed from the same origin.
            int offset = x + tile.x();
            line.append(SpaceUtil.space(offset))
                    .append(TextCompat.shadow(LegacyText.font(Component.text(tile.glyph()), font)
                            .color(colourAt.apply(y + tile.y())), 0).decoration(TextDecoration.ITALIC, false))
                    .append(SpaceUtil.space(-offset - tile.advance()));
        }
        return line.asComponent();
    }
}
