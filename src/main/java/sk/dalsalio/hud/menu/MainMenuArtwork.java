/*
 * Generates menu resource-pack assets. It rebuilds two 912-pixel root plates from 16 classpath
 * tiles each and composes four plate variants by tab and side. Each variant is then sliced back
 * into 16 tiles inside the pack. It also marks head item models as oversized, draws a trading
 * arrow icon, and writes font JSON variants with other heights and ascents. build() is the only
 * entry point, and a missing classpath resource ends it with an IOException.
 */
package sk.dalsalio.hud.menu;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

/** Writes 912px menu plates as 16 bitmap pieces. */
public final class MainMenuArtwork {
    /**
     * Classpath prefix shared by the plate tiles and the template fonts.
     */
    private static final String BASE = "/default/pack/assets/dalsalio/";

    private MainMenuArtwork() {}

    private static BufferedImage source(String name) throws IOException {
        try (InputStream stream = MainMenuArtwork.class.getResourceAsStream(BASE + "textures/menu/ref/" + name + ".png")) {
            if (stream == null) throw new IOException("Missing menu plate " + name);
            return ImageIO.read(stream);
        }
    }

    /**
     * Tab index 0 is the base plate and 1 the side plate. Tiles sit at column*228, row*228, so
     * four of them fill 912; row 2, column 3 lands at (684, 456).
     */
    private static BufferedImage root(boolean base) throws IOException {
        BufferedImage out = new BufferedImage(912, 912, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        int tab = base ? 0 : 1;
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                g.drawImage(source("root40_" + tab + "_1_" + row + "_" + column), column * 228, row * 228, null);
            }
        }
        g.dispose();
        return out;
    }

    public static void build(Path pack) throws IOException {
        Path items = pack.resolve("assets/dalsalio/items/menu");
        // Each head_*.json gets "oversized_in_gui": true and is rewritten in place. The step is
        // skipped when the folder is absent.
        if (Files.isDirectory(items)) {
            try (Stream<Path> headFiles = Files.list(items)) {
                for (Path item : headFiles
                        .filter(path -> path.getFileName().toString().startsWith("head_") && path.toString().endsWith(".json"))
                        .toList()) {
                    JsonObject document = JsonParser.parseString(Files.readString(item)).getAsJsonObject();
                    document.addProperty("oversized_in_gui", true);
                    Files.writeString(item, document.toString());
                }
            }
        }
        Path textures = pack.resolve("assets/dalsalio/textures/menu/ref");
        Path fonts = pack.resolve("assets/dalsalio/font/menu/ref");
        Files.createDirectories(textures);
        Files.createDirectories(fonts.resolve("symbol"));
        // Both roots are assembled once and reused for all four variants.
        BufferedImage baseRoot = root(true), sideRoot = root(false);
        for (int tabVariant = 0; tabVariant < 2; tabVariant++) {
            for (int sideVariant = 0; sideVariant < 2; sideVariant++) {
                BufferedImage image = new BufferedImage(912, 912, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                BufferedImage base = sideVariant == 1 ? sideRoot : baseRoot;
                g.drawImage(base, 0, 0, null);
                // Src replaces pixels, including alpha, instead of blending, so transparent areas
                // of the copied parts clear what lies underneath.
                g.setComposite(AlphaComposite.Src);
                // Stretch a clean strip of the base plate over the tab area.
                g.drawImage(baseRoot, 48, 600, 864, 736, 48, 736, 864, 752, null);
                // The bottom band is read from y 760–872 and written to 608–720, 152 pixels
                // higher, over the stretched strip drawn just above.
                BufferedImage bottom = tabVariant == 1 ? sideRoot : baseRoot;
                // Move the bottom band up; the second tab variant leaves a gap between x 440 and 472.
                if (tabVariant == 1) {
                    g.drawImage(bottom, 48, 608, 440, 720, 48, 760, 440, 872, null);
                    g.drawImage(bottom, 472, 608, 864, 720, 472, 760, 864, 872, null);
                } else {
                    g.drawImage(bottom, 48, 608, 864, 720, 48, 760, 864, 872, null);
                }
                g.dispose();
                // Output names follow the same root40_<tab>_<side>_<row>_<column> pattern that
                // root() reads from the classpath.
                for (int row = 0; row < 4; row++) for (int column = 0; column < 4; column++) {
                    BufferedImage tile = image.getSubimage(column * 228, row * 228, 228, 228);
                    ImageIO.write(tile, "png", textures.resolve("root40_" + tabVariant + "_" + sideVariant + "_" + row + "_" + column + ".png").toFile());
                }
            }
        }
        ImageIO.write(tradingIcon(), "png", textures.resolve("trading.png").toFile());
        // Four fonts, one for each height and shift pair. Ascent is 12 minus shift, so
        // native5_101.json gets ascent -89. Only providers that already have these keys are
        // changed.
        for (int rowHeight : new int[]{5, 6}) for (int shift : new int[]{101, 109}) {
            // The template is read again on each pass, so every output starts from unmodified
            // JSON.
            try (InputStream stream = MainMenuArtwork.class.getResourceAsStream(BASE + "font/menu/ref/native6_82.json")) {
                if (stream == null) throw new IOException("Missing menu text font");
                JsonObject font = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement providerElement : font.getAsJsonArray("providers")) {
                    JsonObject provider = providerElement.getAsJsonObject();
                    if (provider.has("height")) provider.addProperty("height", rowHeight);
                    if (provider.has("ascent")) provider.addProperty("ascent", 12 - shift);
                }
                Files.writeString(fonts.resolve("native" + rowHeight + "_" + shift + ".json"), font.toString());
            }
        }
        // For each ascent, bitmap providers become 18 high with ascent 13 minus ascent, so 151
        // gives -138; other providers are left as they are. A one-glyph font for the trading icon
        // is then written with the same metrics.
        for (int ascent : new int[]{151, 189}) {
            try (InputStream stream = MainMenuArtwork.class.getResourceAsStream(BASE + "font/menu/ref/atlas41_22_148.json")) {
                if (stream == null) throw new IOException("Missing menu icon atlas font");
                JsonObject font = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement providerElement : font.getAsJsonArray("providers")) {
                    JsonObject provider = providerElement.getAsJsonObject();
                    if (!"bitmap".equals(provider.get("type").getAsString())) continue;
                    provider.addProperty("height", 18);
                    provider.addProperty("ascent", 13 - ascent);
                }
                Files.writeString(fonts.resolve("atlas41_18_" + ascent + ".json"), font.toString());
            }
            JsonObject provider = new JsonObject();
            provider.addProperty("type", "bitmap");
            // Refers to the trading.png texture written earlier in build().
            provider.addProperty("file", "dalsalio:menu/ref/trading.png");
            provider.addProperty("height", 18);
            provider.addProperty("ascent", 13 - ascent);
            JsonArray chars = new JsonArray();
            chars.add("\ued00");
            provider.add("chars", chars);
            JsonArray providers = new JsonArray();
            providers.add(provider);
            JsonObject font = new JsonObject();
            font.add("providers", providers);
            Files.writeString(fonts.resolve("symbol/trading_18_" + ascent + ".json"), font.toString());
        }
    }

    /**
     * Draws in a 24-unit space scaled four times onto 96 pixels. After pass 0, translating by (24,
     * 24) and rotating by pi maps (x, y) to (24 - x, 24 - y). The second arrow therefore points
     * left and spans y 10–22 instead of 2–14.
     */
    private static BufferedImage tradingIcon() {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.scale(4.0, 4.0);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (int pass = 0; pass < 2; pass++) {
            Path2D.Double arrow = new Path2D.Double();
            arrow.moveTo(3, 5); arrow.lineTo(15, 5); arrow.lineTo(15, 2); arrow.lineTo(22, 8);
            arrow.lineTo(15, 14); arrow.lineTo(15, 11); arrow.lineTo(3, 11); arrow.closePath();
            g.setColor(new Color(0x17232A));
            g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The outline is stroked before the fill, so the fill covers the inner half of the
            // stroke.
            g.draw(arrow);
            g.setPaint(new GradientPaint(0, 3, new Color(0xFFDDA4), 0, 13, new Color(0xD57A28)));
            g.fill(arrow);
            if (pass == 0) { g.translate(24, 24); g.rotate(Math.PI); }
        }
        g.dispose();
        return image;
    }
}
