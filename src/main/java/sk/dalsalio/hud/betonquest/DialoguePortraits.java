/*
 * Finds the NPC closest to a dialogue's centre and renders its skin into a head image on a
 * background thread. The image, or a bundled default face, is handed to a callback on the main
 * server thread. Finished heads are cached by skin URL or looked-up name, so later dialogues with
 * the same NPC reuse them. The static component method reduces any image to a 16 by 16 grid of
 * single-colour glyphs. After close, pending lookups deliver nothing and the cache is emptied.
 */
package sk.dalsalio.hud.betonquest;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.avatar.NameSkinLookup;
import sk.dalsalio.hud.avatar.SkinAvatars;
import sk.dalsalio.hud.avatar.SkinHead;
import sk.dalsalio.hud.compat.LegacySkins;
import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.compat.TextCompat;
import sk.dalsalio.hud.util.SpaceUtil;

/** Resolves the speaking NPC's head for the dialogue window and draws it as palette glyphs. */
public final class DialoguePortraits {
    // 16x16 cells of 4 px fill the 64 px opening of the window's portrait frame.
    private static final int GRID = 16;
    private static final int CELL = 4;
    // Each glyph U+E000 + rgb444 is a CELL-square of that colour; a bitmap glyph advances CELL + 1.
    private static final Key FONT = Key.key("dalsalio:conversation/portrait");
    /**
     * Largest distance in blocks from the dialogue centre at which an NPC still counts as the
     * speaker. It is compared squared, as 36.
     */
    private static final double RADIUS = 6.0;

    private final DalsalioHUD hud;
    private final BufferedImage fallback;
    /**
     * A single daemon thread runs every skin render in order and does not keep the server process
     * alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Dalsalio-dialogue-portraits");
        thread.setDaemon(true);
        return thread;
    });
    private final NameSkinLookup names = new NameSkinLookup(worker);
    /**
     * Access-ordered map: each get moves its key to the end, and removeEldestEntry drops the least
     * recently used head once a 65th key arrives.
     */
    private final Map<String, BufferedImage> heads = new LinkedHashMap<>(32, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) { return size() > 64; }
    };
    private volatile boolean closed;

    public DialoguePortraits(DalsalioHUD hud) {
        this.hud = hud;
        BufferedImage face = null;
        // If the bundled face is missing or unreadable, fallback stays null and the callbacks
        // below are handed null.
        try (InputStream input = hud.getResource("default/textures/assets/enorialshud/party_steve.png")) {
            if (input != null) face = ImageIO.read(input);
        } catch (IOException exception) {
            hud.getLogger().warning("Default dialogue portrait unavailable: " + exception.getMessage());
        }
        fallback = face;
    }

    /** Hands the callback, on the main thread, the head of the NPC nearest the centre or the default face. */
    public void resolve(Location center, Player player, Consumer<BufferedImage> callback) {
        Player npc = null;
        // The bar starts at the radius squared, so only NPCs within the radius qualify, and each
        // closer NPC lowers it.
        double best = RADIUS * RADIUS;
        // A missing centre, or one in another world, leaves npc null and leads to the default
        // face.
        if (center != null && center.getWorld() != null && center.getWorld().equals(player.getWorld())) {
            for (Entity entity : player.getNearbyEntities(RADIUS * 2, RADIUS * 2, RADIUS * 2)) {
                if (!(entity instanceof Player candidate) || !entity.hasMetadata("NPC")) continue;
                double distance = entity.getLocation().distanceSquared(center);
                if (distance <= best) {
                    best = distance;
                    npc = candidate;
                }
            }
        }
        URL url = npc == null ? null : LegacySkins.url(npc);
        String source = url == null ? "" : url.toExternalForm();
        // A name lookup is used only when the NPC has no skin URL, the feature is enabled, and
        // either offline-only is off or the server runs in offline mode.
        boolean byName = npc != null && source.isEmpty() && hud.cfg().getBoolean("avatars.name-lookup.enabled", false)
                && (!hud.cfg().getBoolean("avatars.name-lookup.offline-only", true) || !Bukkit.getOnlineMode());
        if (source.isEmpty() && !byName) {
            callback.accept(fallback);
            return;
        }
        // The prefix keeps name keys apart from URL keys. Lower case lets different
        // capitalisations share one entry.
        String key = byName ? "name:" + npc.getName().toLowerCase(Locale.ROOT) : source;
        BufferedImage cached = heads.get(key);
        if (cached != null) {
            callback.accept(cached);
            return;
        }
        CompletableFuture<String> skin = byName
                ? names.skinAsync(npc.getName(), false, hud.cfg().getInt("avatars.name-lookup.cache-minutes", 1440),
                hud.cfg().getInt("avatars.name-lookup.retry-minutes", 15))
                : CompletableFuture.completedFuture(source);
        try {
            // The head is rendered on the worker. whenComplete gets a null head after any failure,
            // and that becomes the default face below.
            skin.thenApplyAsync(this::head, worker).whenComplete((head, error) -> {
                // After close or plugin disable the callback is never called, because Bukkit
                // refuses tasks from a disabled plugin.
                if (closed || !hud.isEnabled()) return;
                // Caching and the callback both run on the main thread. closed is checked again
                // because close may run between the two hops.
                Bukkit.getScheduler().runTask(hud, () -> {
                    if (closed) return;
                    if (head != null) heads.put(key, head);
                    callback.accept(head == null ? fallback : head);
                });
            });
        } catch (RejectedExecutionException busy) {
            callback.accept(fallback);
        }
    }

    /** Renders the head of a vetted Mojang skin, using the skin cache shared with the HUD avatars. */
    private BufferedImage head(String skin) {
        if (skin == null || skin.isEmpty()) return null;
        try {
            SkinHead head = SkinAvatars.head(hud, skin);
            return head == null ? null : head.image();
        } catch (Exception exception) {
            hud.getLogger().fine("NPC skin unavailable; using the default portrait: " + exception.getClass().getSimpleName());
            return null;
        }
    }

    public void close() {
        // Set first so completions still in flight drop their results; shutdownNow then interrupts
        // the render thread.
        closed = true;
        names.close();
        worker.shutdownNow();
        heads.clear();
    }

    /**
     * Draws the image as GRID rows of palette glyphs at x, from top down. As in the rest of the window the text
     * colour carries the extent and each row's offset, so the colour of a cell is chosen by its glyph.
     */
    public static Component component(BufferedImage image, int x, int top, int extent) {
        TextComponent.Builder out = Component.text();
        for (int row = 0; row < GRID; row++) {
            int y = top + row * CELL;
            TextComponent.Builder line = Component.text()
                    .color(TextColor.color((extent / 4 << 16) | ((y + 512 & 1023) << 4)));
            int pen = 0;
            for (int column = 0; column < GRID; column++) {
                int argb = sample(image, column, row);
                // Cells less than half opaque stay empty. A cell with no opaque pixel samples as
                // alpha 0.
                if ((argb >>> 24) < 128) continue;
                int at = x + column * CELL;
                line.append(SpaceUtil.space(at - pen));
                // Keeps the top 4 bits of each channel: 0xFF336699 gives red 3, green 6, blue 9,
                // so the glyph is U+E369.
                char glyph = (char) (0xE000 | (argb >> 20 & 0xF) << 8 | (argb >> 12 & 0xF) << 4 | (argb >> 4 & 0xF));
                line.append(LegacyText.font(Component.text(glyph), FONT));
                // The glyph advances CELL + 1, so the pen ends one pixel past the cell and the
                // next space absorbs that pixel.
                pen = at + CELL + 1;
            }
            if (pen == 0) continue;
            // Steps back to the start so the next row is laid out from the same origin.
            line.append(SpaceUtil.space(-pen));
            out.append(TextCompat.shadow(line.asComponent(), 0).decoration(TextDecoration.ITALIC, false));
        }
        return out.asComponent();
    }

    /** Averages the opaque pixels covered by a cell; the alpha is the share of opaque pixels. */
    private static int sample(BufferedImage image, int column, int row) {
        // Cell bounds scale the grid onto any image size. For a 64 px image, column 3 covers x 12
        // to 15. For an 8 px image, Math.max keeps at least one pixel, so column 3 reads only x 1.
        int x0 = column * image.getWidth() / GRID, x1 = Math.max(x0 + 1, (column + 1) * image.getWidth() / GRID);
        int y0 = row * image.getHeight() / GRID, y1 = Math.max(y0 + 1, (row + 1) * image.getHeight() / GRID);
        int red = 0, green = 0, blue = 0, opaque = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) {
            int pixel = image.getRGB(x, y);
            if ((pixel >>> 24) < 128) continue;
            red += pixel >> 16 & 255;
            green += pixel >> 8 & 255;
            blue += pixel & 255;
            opaque++;
        }
        if (opaque == 0) return 0;
        // 10 opaque pixels out of 16 give alpha 159, so the cell is drawn. 8 out of 16 give 127,
        // so it is skipped.
        int alpha = opaque * 255 / ((x1 - x0) * (y1 - y0));
        return alpha << 24 | red / opaque << 16 | green / opaque << 8 | blue / opaque;
    }
}
