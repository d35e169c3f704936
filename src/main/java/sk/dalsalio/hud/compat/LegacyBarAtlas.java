/*
 * Builds a fixed table of 9-by-9 cells in the 256-pixel classic GUI atlas, each tied to one HUD
 * sprite path, and uses it in two directions. visible loads the bundled default atlas and paints
 * each listed sprite into its cell. hidden takes an existing atlas of any square multiple of 256
 * pixels and makes the same cells transparent. Both share the immutable slot table built once at
 * class load and finish through the same PNG encoder.
 */
package sk.dalsalio.hud.compat;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import sk.dalsalio.hud.DalsalioHUD;

/**
 Draws the HUD bar sprites into the classic GUI atlas, or clears their slots from it.
 */
public final class LegacyBarAtlas {
    public static final String PATH = "assets/minecraft/textures/gui/icons.png";
    private static final String SPRITES = "assets/minecraft/textures/gui/sprites/hud/";
    /**
     * Holds 50 slots: 18 per heart row for the normal and hardcore rows, plus 14 armor, air, food
     * and vehicle cells.
     */
    private static final List<Slot> SLOTS = slots();

    private LegacyBarAtlas() {
    }

    private static List<Slot> slots() {
        List<Slot> out = new ArrayList<>();
        for (boolean hardcore : new boolean[] {false, true}) {
            // Hardcore hearts sit in the row at y 45 and take "_hardcore" after container names
            // and "hardcore_" before full or half elsewhere.
            int y = hardcore ? 45 : 0;
            String suffix = hardcore ? "hardcore_" : "";
            out.add(new Slot("heart/container" + (hardcore ? "_hardcore" : ""), 16, y));
            out.add(new Slot("heart/container" + (hardcore ? "_hardcore" : "") + "_blinking", 25, y));
            String[] effects = {"", "poisoned_", "withered_", "absorbing_", "frozen_"};
            int[] x = {52, 88, 124, 160, 178};
            for (int effect = 0; effect < effects.length; effect++) {
                // Plain, poisoned and withered hearts get four frames (full, half, full_blinking,
                // half_blinking), while absorbing and frozen get only full and half. Each frame
                // steps 9 pixels right, so hardcore poisoned half_blinking is frame 3 at x 88 + 27
                // = 115, y 45.
                int frames = effect < 3 ? 4 : 2;
                for (int frame = 0; frame < frames; frame++)
                    out.add(new Slot("heart/" + effects[effect] + suffix
                            + (frame % 2 == 0 ? "full" : "half") + (frame >= 2 ? "_blinking" : ""),
                            x[effect] + frame * 9, y));
            }
        }
        out.add(new Slot("armor_empty", 16, 9));
        out.add(new Slot("armor_half", 25, 9));
        out.add(new Slot("armor_full", 34, 9));
        out.add(new Slot("air", 16, 18));
        out.add(new Slot("air_bursting", 25, 18));
        out.add(new Slot("food_empty", 16, 27));
        out.add(new Slot("food_empty_hunger", 133, 27));
        out.add(new Slot("food_full", 52, 27));
        out.add(new Slot("food_half", 61, 27));
        out.add(new Slot("food_full_hunger", 88, 27));
        out.add(new Slot("food_half_hunger", 97, 27));
        out.add(new Slot("heart/vehicle_container", 52, 9));
        out.add(new Slot("heart/vehicle_full", 88, 9));
        out.add(new Slot("heart/vehicle_half", 97, 9));
        // Copied into an unmodifiable list so the shared table cannot change after class load.
        return List.copyOf(out);
    }

    /** Returns the bundled default atlas with the bar sprites drawn into their slots. */
    public static byte[] visible(DalsalioHUD plugin, Map<String, byte[]> sprites) throws IOException {
        BufferedImage image;
        try (InputStream in = plugin.getResource("default/pack/" + PATH)) {
            if (in == null)
                throw new IOException("Missing legacy GUI atlas");
            image = ImageIO.read(in);
        }
        if (image == null)
            throw new IOException("Invalid legacy GUI atlas");
        Graphics2D g = image.createGraphics();
        // Src replaces destination pixels, alpha included, so transparent parts of a sprite erase
        // the default icon beneath instead of blending over it.
        g.setComposite(AlphaComposite.Src);
        try {
            for (Slot slot : SLOTS) {
                // Keys look like assets/minecraft/textures/gui/sprites/hud/armor_full.png, and one
                // absent sprite aborts the whole atlas.
                byte[] png = sprites.get(SPRITES + slot.sprite + ".png");
                if (png == null)
                    throw new IOException("Missing bar sprite: " + slot.sprite);
                // Each sprite is scaled to fill exactly one 9-by-9 cell at unscaled atlas
                // coordinates.
                g.drawImage(ImageIO.read(new ByteArrayInputStream(png)), slot.x, slot.y, 9, 9, null);
            }
        } finally {
            g.dispose();
        }
        return encode(image);
    }

    /** Clears only the bar glyphs, preserving every other icons.png texel. */
    public static byte[] hidden(byte[] png) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null || image.getWidth() != image.getHeight() || image.getWidth() % 256 != 0)
            throw new IOException("Legacy GUI atlas must be a square multiple of 256 pixels");
        // A 512-pixel atlas gives scale 2, so the armor_empty cell at 16,9 is cleared as an
        // 18-by-18 area starting at 32,18.
        int scale = image.getWidth() / 256;
        Graphics2D g = image.createGraphics();
        // Clear zeroes both color and alpha inside the filled rectangles and leaves texels outside
        // the slots as they were.
        g.setComposite(AlphaComposite.Clear);
        try {
            for (Slot slot : SLOTS)
                g.fillRect(slot.x * scale, slot.y * scale, 9 * scale, 9 * scale);
        } finally {
            g.dispose();
        }
        return encode(image);
    }

    private static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Re-encodes the edited image as PNG bytes for both public methods.
        ImageIO.write(image, "PNG", out);
        return out.toByteArray();
    }

    /**
     * Sprite path relative to the hud sprite folder without extension, and the cell's top-left
     * corner in 256-pixel atlas units.
     */
    private record Slot(String sprite, int x, int y) {}
}
