/*
 * Draws the social invite and trade screens, lock icons and state buttons from per-theme colours
 * and packaged frame art, then writes them out as PNG textures plus font JSON files whose bitmap
 * providers map private-use characters onto those images. render paints a whole screen at SCALE
 * times resolution, and build cuts it into square TILE tiles, one glyph per tile, each with an
 * ascent that places it on screen. paintPlate draws the stretched plate used inside render and for
 * standalone buttons. build is the entry point and writes every file; the other methods only read
 * classpath resources and return images. Each switch over HudTheme lists six themes with no
 * default, so a new theme will not compile until every switch gets a case.
 */
package sk.dalsalio.hud.social;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import sk.dalsalio.hud.theme.HudTheme;
import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

/** Invite and trade artwork and the font resources built from it. */
public final class SocialArtwork {
    /**
     * Pixels per logical unit: every image is drawn in logical units through g.scale(SCALE), so
     * WIDTH of 252 units becomes 756 pixels.
     */
    public static final int SCALE = 3;
    public static final int WIDTH = 84 * SCALE;
    /**
     * render translates by -LEFT, so slot and plate coordinates start 38 units to the right of the
     * image's left edge.
     */
    public static final int LEFT = -38;
    public static final int TOP = -28;
    /**
     * Edge of one square glyph tile in logical units; COLUMNS * TILE is 252, which equals WIDTH,
     * so four columns cover the width exactly.
     */
    public static final int TILE = 63;
    public static final int COLUMNS = 4;

    private SocialArtwork() {
    }

    public static int top(boolean trade) {
        // Vertical origin of the screen content; render translates by its negation, and build uses
        // it to derive glyph ascents.
        return trade ? -36 : -28;
    }

    public static int height(boolean trade) {
        return trade ? 98 * SCALE : 60 * SCALE;
    }

    public static int rows(boolean trade) {
        // Ceiling division: trade gives (294 + 62) / 63 = 5 rows covering 315 units, and invite
        // gives 3 rows covering 189 of 180 units, so the last row is partly transparent.
        return (height(trade) + TILE - 1) / TILE;
    }

    public static int accent(HudTheme theme) {
        return switch (theme) {
            case ORIGINAL -> 0xFAA52D;
            case FROSTBOUND -> 0x89DCF2;
            case WILDWOOD -> 0xACC979;
            case INFERNO -> 0xF97037;
            case ASTRAL -> 0xC5A1ED;
            case CORSAIR -> 0xD9B567;
        };
    }

    /**
     * Background tone, darkened for slot fills and lock outlines.
     */
    private static int base(HudTheme theme) {
        return switch (theme) {
            case ORIGINAL -> 0x202F35;
            case FROSTBOUND -> 0x172C3C;
            case WILDWOOD -> 0x202E24;
            case INFERNO -> 0x302026;
            case ASTRAL -> 0x251F3D;
            case CORSAIR -> 0x292C2D;
        };
    }

    /**
     * The path is resolved from the classpath root. A missing resource is raised as an IOException
     * and wrapped with any read failure, so callers need no throws clause.
     */
    private static BufferedImage read(String path) {
        try (InputStream input = SocialArtwork.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IOException("Missing authored social artwork: " + path);
            }
            return ImageIO.read(input);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Returns a WIDTH * SCALE pixel wide ARGB image of the whole screen: the authored frame, a
     * faint dot texture, then plates and item slots in coordinates shifted by LEFT and top(trade).
     */
    public static BufferedImage render(HudTheme theme, boolean trade) {
        // Lower bound of the dot texture, used only for trade screens.
        final int bottom = trade ? 74 * SCALE : 56 * SCALE;
        final int height = height(trade);
        BufferedImage image = new BufferedImage(WIDTH * SCALE, height * SCALE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.scale(SCALE, SCALE);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color base = new Color(base(theme));
        Color accent = new Color(accent(theme));

        BufferedImage playerFrame = read(theme == HudTheme.ORIGINAL
                ? "/default/textures/assets/enorialshud/player_frame.png"
                : "/theme-art/" + theme.id() + "/frames/player_frame_foreground.png");
        // The authored frame is expected at final pixel resolution and is copied without
        // resampling.
        BufferedImage exactFrame = read("/social-frames/" + theme.id() + (trade ? "-trade.png" : "-invite.png"));
        // Invite frames are drawn 14 units in, with a per-theme vertical offset, at 224 by 150
        // units; trade frames fill the whole image.
        int frameX = trade ? 0 : 14;
        int frameY = trade ? 0 : switch (theme) {
            case ORIGINAL, CORSAIR -> 17;
            case FROSTBOUND, INFERNO -> 19;
            case WILDWOOD -> 20;
            case ASTRAL -> 18;
        };
        int frameW = trade ? WIDTH : 224;
        int frameH = trade ? height : 50 * SCALE;
        // Requiring pixel size equal to logical size times SCALE keeps the copy 1:1; an invite
        // frame, for example, must be exactly 672 by 450 pixels.
        if (exactFrame.getWidth() != frameW * SCALE || exactFrame.getHeight() != frameH * SCALE) {
            throw new IllegalStateException("Invalid social frame dimensions: " + theme);
        }
        g.drawImage(exactFrame, frameX, frameY, frameW, frameH, null);

        g.translate(-LEFT, -top(trade));
        // Scatters nearly transparent 3-unit squares where (x * 13 + y * 7) % 19 is below 5. For
        // example, x = 1 and y = 1 give 20 % 19 = 1, so that square is filled.
        for (int y = trade ? 1 : 2; y < (trade ? bottom - 1 : 130); y += SCALE * 1) {
            for (int x = 1; x < 175; x += SCALE) {
                if ((x * 13 + y * 7) % 19 < 5) {
                    g.setColor(new Color(255, 255, 255, 3));
                    g.fillRect(x, y, SCALE, SCALE);
                }
            }
        }

        if (trade) {
            // Trade offer grid: three rows of nine cells at y 36, 54 and 72, with column 4 left
            // empty to split the two sides.
            for (int row = 1; row <= 3; row++) {
                for (int column = 0; column < 9; column++) {
                    if (column != 4) {
                        slot(g, 8 + 18 * column, 18 + 18 * row, base, accent);
                    }
                }
            }
            // Four plates: a 19-unit row at y 89 and a 20-unit row at y 107, one plate per side.
            int plateY = 99 - 10;
            plate(g, playerFrame, theme, 5, plateY, 76, 19, base);
            plate(g, playerFrame, theme, 95, plateY, 76, 19, base);
            plate(g, playerFrame, theme, 5, plateY + 18, 76, 20, base);
            plate(g, playerFrame, theme, 95, plateY + 18, 76, 20, base);
        } else {
            plate(g, playerFrame, theme, 5, 95 - 10, 76, 20, base);
            plate(g, playerFrame, theme, 95, 95 - 10, 76, 20, base);
            // Opaque accent colour, faded to 30 percent by the composite, for a separator above
            // the invite plates.
            g.setColor(new Color(accent(theme), false));
            g.setComposite(AlphaComposite.SrcOver.derive(0.30f));
            g.drawLine(12, 77, 163, 77);
            // Restores full opacity so that later drawing is not faded.
            g.setComposite(AlphaComposite.SrcOver);
        }

        // Three inventory rows at y 139, 157 and 175, then a hotbar at 197, which is 58 below the
        // first row: 54 for the rows plus a 4-unit gap.
        int inventoryY = trade ? 129 + 10 : 85;
        if (trade) {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 9; column++) {
                    slot(g, 8 + 18 * column, inventoryY + 18 * row, base, accent);
                }
            }
            for (int column = 0; column < 9; column++) {
                slot(g, 8 + 18 * column, inventoryY + 58, base, accent);
            }
        }
        g.dispose();
        return image;
    }

    public static BufferedImage heading(HudTheme theme, String kind) {
        return read("/social-headings/" + theme.id() + "-" + kind + ".png");
    }

    /**
     * (x, y) is the 16-unit item cell; the dark backing and accent border reach one unit outside
     * it, and a faint line marks the bottom edge.
     */
    private static void slot(Graphics2D g, int x, int y, Color base, Color accent) {
        g.setColor(base.darker());
        g.fillRect(x - 1, y - 1, 18, 18);
        g.setColor(accent.darker().darker());
        g.drawRect(x - 1, y - 1, 17, 17);
        g.setColor(new Color(0x090E14));
        g.fillRect(x, y, 16, 16);
        g.setColor(new Color(255, 255, 255, 16));
        g.drawLine(x, y + 16, x + 16, y + 16);
    }

    /**
     * Returns a 96-pixel square icon: a 24-unit design scaled by 4, then shrunk to 93 percent
     * about its centre at (12, 12).
     */
    public static BufferedImage lock(HudTheme theme, boolean accepted) {
        BufferedImage image = new BufferedImage(24 * 4, 24 * 4, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.scale(4, 4);
        g.translate(12, 12);
        g.scale(0.93, 0.93);
        g.translate(-12, -12);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color accent = new Color(accent(theme));
        Color dark = new Color(base(theme)).darker();
        Path2D.Float shackle = new Path2D.Float();
        // When accepted, both shackle legs reach down to the body at y 10. Otherwise the arc is
        // shifted 3 units right and ends at (20, 7), leaving one leg free.
        if (accepted) {
            shackle.moveTo(7, 10);
            shackle.lineTo(7, 7);
            shackle.curveTo(7, 1, 17, 1, 17, 7);
            shackle.lineTo(17, 10);
        } else {
            shackle.moveTo(10, 10);
            shackle.lineTo(10, 7);
            shackle.curveTo(10, 1, 20, 1, 20, 7);
        }
        // The wide dark stroke drawn under the narrower gradient stroke leaves a dark outline
        // around the shackle.
        g.setColor(dark);
        g.setStroke(new BasicStroke(3.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(shackle);
        g.setPaint(new GradientPaint(5, 2, accent.brighter(), 19, 10, accent));
        g.setStroke(new BasicStroke(2.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(shackle);
        RoundRectangle2D.Double body = new RoundRectangle2D.Double(3.5, 10, 17, 12, 3, 3);
        g.setColor(dark);
        g.setStroke(new BasicStroke(1.5f));
        // The outline is drawn before the fill, so the fill covers its inner half and only the
        // outer edge shows.
        g.draw(body);
        g.setPaint(new GradientPaint(0, 10, accent.brighter(), 0, 22, accent.darker()));
        g.fill(body);
        g.setColor(accent.brighter());
        g.setStroke(new BasicStroke(0.6f));
        g.drawLine(6, 11, 18, 11);
        g.setColor(dark);
        // Keyhole: a circle with a short stem below it.
        g.fillOval(10, 13, 4, 4);
        g.fillRect(11, 16, 2, 3);
        g.setColor(new Color(255, 255, 255, 140));
        // Four rivets at (6, 14), (6, 19), (18, 14) and (18, 19).
        for (int x : new int[]{6, 18}) {
            for (int y : new int[]{14, 19}) {
                g.fill(new Ellipse2D.Double(x - 0.45, y - 0.45, 0.9, 0.9));
            }
        }
        g.dispose();
        return image;
    }

    /**
     * Clips to the plate rectangle so the stretched art cannot spill onto neighbouring parts of
     * the screen.
     */
    private static void plate(Graphics2D g, BufferedImage frame, HudTheme theme, int x, int y, int w, int h, Color base) {
        Graphics2D child = (Graphics2D) g.create();
        child.clipRect(x, y, w, h);
        paintPlate(child, frame, theme, x, y, w, h, "normal");
        child.dispose();
    }

    public static BufferedImage button(HudTheme theme, int w, int h) {
        return button(theme, w, h, "normal");
    }

    /**
     * Returns a w by h unit plate at SCALE resolution; variant picks the fill colour as paintPlate
     * describes.
     */
    public static BufferedImage button(HudTheme theme, int w, int h, String variant) {
        BufferedImage image = new BufferedImage(w * SCALE, h * SCALE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.scale(SCALE, SCALE);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        paintPlate(g, read(theme == HudTheme.ORIGINAL
                ? "/default/textures/assets/enorialshud/player_frame.png"
                : "/theme-art/" + theme.id() + "/frames/player_frame_foreground.png"), theme, 0, 0, w, h, variant);
        g.dispose();
        return image;
    }

    /**
     * Builds a fill from the health mask, cuts that fill out of the frame art, then draws both as
     * a horizontally stretched plate of w by h units at (x, y).
     */
    private static void paintPlate(Graphics2D g, BufferedImage frame, HudTheme theme, int x, int y, int w, int h, String variant) {
        Color base = new Color(switch (theme) {
            case ORIGINAL -> 0x435058;
            case FROSTBOUND -> 0x315B73;
            case WILDWOOD -> 0x4B3927;
            case INFERNO -> 0x4E2928;
            case ASTRAL -> 0x40325B;
            case CORSAIR -> 0x57402A;
        });
        // Any state other than "normal" replaces the theme fill with a state colour.
        if (!variant.equals("normal")) {
            // "confirm" and any other unlisted name fall to the default green.
            base = switch (variant) {
                case "open" -> new Color(0x785A28);
                case "locked" -> new Color(0x245B7A);
                case "confirmed" -> new Color(0x427B32);
                default -> new Color(0x325D32);
            };
        }
        BufferedImage mask = read(theme == HudTheme.ORIGINAL
                ? "/default/textures/assets/enorialshud/player_health.png"
                : "/theme-art/" + theme.id() + "/frames/player_health_mask.png");
        // Sized like the frame so that the DstOut cut lines up. Writing at offset (368, 52)
        // requires the frame to be at least 368 pixels wider and 52 pixels taller than the mask.
        BufferedImage plate = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Color light = base.brighter();
        Color dark = base.darker();
        for (int yy = 0; yy < mask.getHeight(); yy++) {
            for (int xx = 0; xx < mask.getWidth(); xx++) {
                // Vertical blend from light at the top to dark at the bottom; for an 11-row mask,
                // row 5 gives 5 / 10 = 0.5, an even mix. Math.max avoids division by zero for a
                // 1-row mask.
                float ratio = yy / (float) Math.max(1, mask.getHeight() - 1);
                int red = (int) (light.getRed() * (1f - ratio) + dark.getRed() * ratio);
                int green = (int) (light.getGreen() * (1f - ratio) + dark.getGreen() * ratio);
                int blue = (int) (light.getBlue() * (1f - ratio) + dark.getBlue() * ratio);
                // Only the mask's alpha is kept; its colour is replaced by the gradient.
                plate.setRGB(368 + xx, 52 + yy, (mask.getRGB(xx, yy) & 0xFF000000) | (red << 16) | (green << 8) | blue);
            }
        }
        // The frame with every pixel covered by the fill removed, so it can be drawn over the fill
        // without hiding it.
        BufferedImage hollow = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D cut = hollow.createGraphics();
        cut.drawImage(frame, 0, 0, null);
        cut.setComposite(AlphaComposite.DstOut);
        cut.drawImage(plate, 0, 0, null);
        cut.dispose();
        // The fill is drawn first and the hollowed frame on top, each through the same three-slice
        // mapping.
        for (BufferedImage part : new BufferedImage[]{plate, hollow}) {
            // Source box from x 365 to 992 and y 36 to 116. Each 38-pixel end cap is squeezed into
            // 8 units, and the middle is stretched to w - 16 units.
            int sourceLeft = 365;
            int sourceTop = 36;
            int sourceW = 627;
            int sourceH = 80;
            int cap = 38;
            int side = 8;
            // ORIGINAL takes its left cap from the right end with reversed source x, which mirrors
            // it.
            if (theme == HudTheme.ORIGINAL) {
                g.drawImage(part, x, y, x + side, y + h, sourceLeft + sourceW, sourceTop, sourceLeft + sourceW - cap, sourceTop + sourceH, null);
            } else {
                g.drawImage(part, x, y, x + side, y + h, sourceLeft, sourceTop, sourceLeft + cap, sourceTop + sourceH, null);
            }
            g.drawImage(part, x + side, y, x + w - side, y + h,
                    sourceLeft + cap, sourceTop, sourceLeft + sourceW - cap, sourceTop + sourceH, null);
            g.drawImage(part, x + w - side, y, x + w, y + h,
                    sourceLeft + sourceW - cap, sourceTop, sourceLeft + sourceW, sourceTop + sourceH, null);
        }
    }

    /**
     * Writes every texture under assets/dalsalio/textures/social and every font under
     * assets/dalsalio/font/social, replacing existing files of the same name.
     */
    public static void build(Path root) throws IOException {
        Path fonts = root.resolve("assets/dalsalio/font/social");
        Path textures = root.resolve("assets/dalsalio/textures/social");
        Files.createDirectories(fonts);
        Files.createDirectories(textures);
        for (HudTheme theme : HudTheme.values()) {
            for (boolean trade : new boolean[]{false, true}) {
                String name = (trade ? "trade_" : "invite_") + theme.id();
                BufferedImage source = render(theme, trade);
                JsonArray providers = new JsonArray();
                // Invite screens give 3 by 4 tiles and trade screens 5 by 4; each tile is 189
                // pixels square.
                for (int row = 0; row < rows(trade); row++) {
                    for (int column = 0; column < COLUMNS; column++) {
                        String file = name + "_" + row + "_" + column + ".png";
                        BufferedImage tile = new BufferedImage(TILE * SCALE, TILE * SCALE, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g = tile.createGraphics();
                        // The negative offset shifts the wanted region to the tile origin, and the
                        // rest is clipped off.
                        g.drawImage(source, -column * TILE * SCALE, -row * TILE * SCALE, null);
                        g.dispose();
                        ImageIO.write(tile, "png", textures.resolve(file).toFile());
                        JsonObject provider = new JsonObject();
                        provider.addProperty("type", "bitmap");
                        provider.addProperty("file", "dalsalio:social/" + file);
                        provider.addProperty("height", TILE);
                        // Lowers each row by one tile; for trade row 2, 13 + 36 - 126 = -77.
                        provider.addProperty("ascent", 13 - top(trade) - row * TILE);
                        JsonArray characters = new JsonArray();
                        // Characters are numbered row by row from 0xef70; trade row 2, column 1
                        // gives 0xef70 + 9 = 0xef79.
                        characters.add(String.valueOf((char) (0xef70 + row * COLUMNS + column)));
                        provider.add("chars", characters);
                        providers.add(provider);
                    }
                }
                JsonObject font = new JsonObject();
                font.add("providers", providers);
                Files.writeString(fonts.resolve(name + ".json"), font.toString());
            }
        }
        for (HudTheme theme : HudTheme.values()) {
            // "confirm" is not a named case in paintPlate, so it takes that method's default
            // green.
            for (String variant : new String[]{"open", "locked", "confirm", "confirmed"}) {
                String name = "state_" + theme.id() + "_" + variant;
                ImageIO.write(button(theme, 76, 20, variant), "png", textures.resolve(name + ".png").toFile());
                JsonObject provider = new JsonObject();
                provider.addProperty("type", "bitmap");
                provider.addProperty("file", "dalsalio:social/" + name + ".png");
                provider.addProperty("height", 20);
                provider.addProperty("ascent", -94);
                JsonArray characters = new JsonArray();
                characters.add("\uefb0");
                provider.add("chars", characters);
                JsonArray providers = new JsonArray();
                providers.add(provider);
                JsonObject font = new JsonObject();
                font.add("providers", providers);
                Files.writeString(fonts.resolve(name + ".json"), font.toString());
            }
        }
        for (HudTheme theme : HudTheme.values()) {
            String name = "locks_" + theme.id();
            // Accepted lock on the left half, the other lock on the right half.
            BufferedImage sheet = new BufferedImage(24 * 8, 24 * 4, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            g.drawImage(lock(theme, true), 0, 0, null);
            g.drawImage(lock(theme, false), 24 * 4, 0, null);
            g.dispose();
            ImageIO.write(sheet, "png", textures.resolve(name + ".png").toFile());
            // Two placements per theme: 8 units high with ascent -14 at 27, and 12 units high with
            // ascent -98 at 111.
            for (int top : new int[]{27, 111}) {
                JsonObject provider = new JsonObject();
                provider.addProperty("type", "bitmap");
                provider.addProperty("file", "dalsalio:social/" + name + ".png");
                provider.addProperty("height", top == 27 ? 8 : 12);
                provider.addProperty("ascent", 13 - top);
                JsonArray characters = new JsonArray();
                characters.add("\uefb1\uefb2");
                provider.add("chars", characters);
                JsonArray providers = new JsonArray();
                providers.add(provider);
                JsonObject font = new JsonObject();
                font.add("providers", providers);
                Files.writeString(fonts.resolve(name + "_" + top + ".json"), font.toString());
            }
        }

        for (HudTheme theme : HudTheme.values()) {
            for (String kind : new String[]{"trade", "party", "request"}) {
                String name = "heading_" + theme.id() + "_" + kind;
                BufferedImage source = heading(theme, kind);
                JsonArray providers = new JsonArray();
                // Cuts four 120 by 42 pixel slices at x 0, 120, 240 and 360, so each heading image
                // must be at least 480 by 42 pixels.
                for (int tile = 0; tile < 4; tile++) {
                    String file = name + "_" + tile + ".png";
                    ImageIO.write(source.getSubimage(tile * 40 * SCALE, 0, 120, 42), "png", textures.resolve(file).toFile());
                    JsonObject provider = new JsonObject();
                    provider.addProperty("type", "bitmap");
                    provider.addProperty("file", "dalsalio:social/" + file);
                    provider.addProperty("height", 14);
                    // Trade headings sit at ascent 13; party and request headings sit 24 units
                    // lower, at -11.
                    provider.addProperty("ascent", 13 - (kind.equals("trade") ? 0 : 24));
                    JsonArray characters = new JsonArray();
                    characters.add(String.valueOf((char) (0xefc0 + tile)));
                    provider.add("chars", characters);
                    providers.add(provider);
                }
                JsonObject font = new JsonObject();
                font.add("providers", providers);
                Files.writeString(fonts.resolve(name + ".json"), font.toString());
            }
        }

        // Copies of the native menu font, shifted to fixed vertical positions.
        JsonObject menu;
        // The native menu font is loaded once and used as the template for every shifted copy
        // below.
        try (InputStream input = SocialArtwork.class.getResourceAsStream("/default/pack/assets/dalsalio/font/menu/ref/native6_82.json")) {
            if (input == null) {
                throw new IOException("Missing native menu font");
            }
            menu = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (int top : new int[]{17, 44}) {
            // A deep copy keeps edits to one output from leaking into the shared template or the
            // next copy.
            JsonObject font = menu.deepCopy();
            for (JsonElement element : font.getAsJsonArray("providers")) {
                JsonObject provider = element.getAsJsonObject();
                if (provider.has("height")) {
                    provider.addProperty("height", 8);
                }
                if (provider.has("ascent")) {
                    // For example, top 17 gives ascent -5 and top 44 gives -32, with the height
                    // forced to 8.
                    provider.addProperty("ascent", 12 - top);
                }
            }
            Files.writeString(fonts.resolve("name_" + top + ".json"), font.toString());
        }
        for (int top : new int[]{5, 17, 18, 22, 28, 29, 43, 45, 52, 58, 61, 66, 91, 95, 113, 130}) {
            JsonObject font = menu.deepCopy();
            for (JsonElement element : font.getAsJsonArray("providers")) {
                if (element.getAsJsonObject().has("ascent")) {
                    // The ascent is capped at 6 and the height is left as is; top 5 would give 7
                    // but is capped to 6, while top 17 gives -5.
                    element.getAsJsonObject().addProperty("ascent", Math.min(6, 12 - top));
                }
            }
            Files.writeString(fonts.resolve("text_" + top + ".json"), font.toString());
            if (top == 28 || top == 95) {
                // Copied after the ascent change, so status.json (top 28) and money.json (top 95)
                // keep those positions but use 5-unit glyphs.
                JsonObject shortText = font.deepCopy();
                for (JsonElement element : shortText.getAsJsonArray("providers")) {
                    if (element.getAsJsonObject().has("height")) {
                        element.getAsJsonObject().addProperty("height", 5);
                    }
                }
                Files.writeString(fonts.resolve(top == 95 ? "money.json" : "status.json"), shortText.toString());
            }
        }
    }
}
