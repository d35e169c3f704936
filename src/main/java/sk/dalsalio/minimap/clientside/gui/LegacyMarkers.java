/*
 * Sends each viewing player client-side minimap layers whose pixel bytes carry marker sprites,
 * frame tiles and a header of bit-per-byte fields, and keeps every layer in step across render
 * passes. A pass runs begin, then optionally frame, then any number of show calls, then end. begin
 * clears the per-pass seen set and order counter. frame and show mark what is still drawn. end
 * despawns layers for anything left unmarked. Per-player state lives in a View keyed by player
 * UUID and bound to one world, while decoded sprites and frame tiles are cached once and shared by
 * all players.
 */
package sk.dalsalio.minimap.clientside.gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import sk.dalsalio.common.pack.ResourcePackGuard;
import sk.dalsalio.hud.avatar.SkinHead;
import sk.dalsalio.hud.party.PartyMapTracker;
import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.clientside.impl.NMSClientsideMinimapFactory;
import sk.dalsalio.minimap.clientside.impl.NMSMinimapPacketSender;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.icon.MarkerIcons;
import sk.dalsalio.minimap.map.icon.MinimapIcon;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;
import sk.dalsalio.minimap.radar.RadarLayer;

final class LegacyMarkers implements AutoCloseable {
    private final DalsalioMinimap plugin;
    private final NMSClientsideMinimapFactory factory = new NMSClientsideMinimapFactory();
    private final NMSMinimapPacketSender packets;
    /**
     * Keyed "kind:id". Marker glyphs are stored under kind 3 by the constructor, and other kinds
     * are filled lazily by sprite().
     */
    private final Map<String, Sprite> sprites = new HashMap<>();
    /**
     * Keyed by frame * 2 + shape bit. Each value holds only the non-empty tiles of that frame
     * image.
     */
    private final Map<Integer, List<FrameTile>> frames = new HashMap<>();
    /**
     * Weak keys let a head sprite drop out once its SkinHead is no longer referenced elsewhere.
     */
    private final Map<SkinHead, Sprite> headSprites = new WeakHashMap<>();
    private final Map<UUID, View> viewers = new HashMap<>();

    LegacyMarkers(DalsalioMinimap plugin) {
        this.plugin = plugin;
        this.packets = new NMSMinimapPacketSender(plugin);
        // Each glyph owns a 32-pixel band of the atlas. The pixel at (0, band top) holds the width
        // in bits 8-15 and the height in bits 0-7, and the image starts at (2, top + 2). For
        // example, low bits 0x0A0C give a 10x12 sprite.
        try (InputStream resource = plugin.owner().getResource("default/pack/assets/dalsalio_gui/textures/font/hq_markers.png")) {
            if (resource == null) throw new IOException("Missing HQ marker atlas");
            BufferedImage image = ImageIO.read(resource);
            if (image == null) throw new IOException("Invalid HQ marker atlas");
            for (int i = 0; i < MarkerIcons.GLYPHS.size(); i++) {
                int rgb = image.getRGB(0, i * 32);
                int w = rgb >>> 8 & 255;
                int h = rgb & 255;
                // The '3' prefix matches kind 3 in sprite(), so marker glyphs found here are never
                // read again lazily.
                sprites.put('3' + ":" + MarkerIcons.GLYPHS.get(i),
                    new Sprite(w, h, LegacyRgba.encode(image.getRGB(2, i * 32 + 2, w, h, null, 0, w))));
            }
        } catch (IOException e) {
            // A missing or unreadable atlas aborts construction.
            throw new UncheckedIOException(e);
        }
    }

    void begin(Player player) {
        View view = viewers.get(player.getUniqueId());
        // Layers spawned in another world are despawned before the view starts over for the new
        // world.
        if (view != null && !Objects.equals(view.world, player.getWorld().getUID())) {
            forget(player);
            view = null;
        }
        if (view == null) {
            view = new View();
            view.world = player.getWorld().getUID();
            viewers.put(player.getUniqueId(), view);
        }
        // Per-pass tracking is reset while spawned layers, entries and the idle pool are kept for
        // reuse.
        view.seen.clear();
        view.order = 0;
        view.frameSeen = false;
    }

    void begin(Player player, GuiPlayerPose pose) {
        begin(player);
        // begin(player) always leaves a view for this UUID, so the lookup is non-null; motion()
        // reads this pose.
        viewers.get(player.getUniqueId()).pose = pose;
    }

    void frame(Player player, int frame, int frameVariant) {
        if (ResourcePackGuard.isLoading(player)) return;
        View view = viewers.get(player.getUniqueId());
        if (view == null) return;
        view.frameSeen = true;
        view.frame = frame;
        // frameVariant / 3 % 2 picks the shape, with variants 0-2 and 6-8 giving 0 (circle) and
        // 3-5 giving 1 (square). For example, frame 4 with variant 3 gives key 9, which loads
        // frame_4_square.png.
        int key = frame * 2 + frameVariant / 3 % 2;
        // An unchanged frame sends nothing, but frameSeen is already set, so end() keeps the
        // tiles.
        if (view.frameKey == key && view.frameVariant == frameVariant) return;
        List<FrameTile> tiles = frames.computeIfAbsent(key, this::frameTiles);
        // When the new frame has fewer tiles, the surplus layers are despawned but kept in
        // frameLayers for later reuse.
        for (int i = tiles.size(); i < view.frameCount; i++) {
            packets.despawnLayer(player, view.frameLayers.get(i));
        }
        for (int i = 0; i < tiles.size(); i++) {
            FrameTile tile = tiles.get(i);
            boolean create = i >= view.frameCount;
            // Layers at index frameCount or above may already exist from an earlier pass; they
            // were only despawned, so create is still true and they are spawned again.
            if (i == view.frameLayers.size()) {
                view.frameLayers.add(factory.createMinimapLayer(player.getWorld(), (map, layer, data) -> {}));
            }
            // Pixels are resent only for a new layer or a changed key. A variant-only change sends
            // a 512-byte buffer, which is 4 rows of 128 bytes of header.
            byte[] next = create || view.frameKey != key ? tile.pixels.clone() : new byte[512];
            write(next, 0, 69);
            write(next, 8, 78);
            write(next, 16, 79);
            write(next, 24, 50);
            write(next, 32, frame);
            write(next, 128, 7);
            write(next, 136, frameVariant);
            write(next, 144, 42);
            write(next, 152, 42);
            // write keeps only 8 bits, so each coordinate is split into a low and a high byte; for
            // example, x = 480 becomes 224 and 1.
            write(next, 256, tile.x);
            write(next, 264, tile.x >>> 8);
            write(next, 272, tile.y);
            write(next, 280, tile.y >>> 8);
            write(next, 384, tile.width);
            write(next, 392, tile.height);
            // The row count comes from the buffer length at 128 bytes per row.
            packets.updateLayer(player, view.frameLayers.get(i), 0, 0, 128, next.length / 128, next);
            if (create) packets.spawnLayer(player, view.frameLayers.get(i));
        }
        view.frameKey = key;
        view.frameVariant = frameVariant;
        view.frameCount = tiles.size();
    }

    private List<FrameTile> frameTiles(int key) {
        // Odd keys select the square shape and even keys the circle shape.
        String name = "default/pack/assets/dalsalio_gui/textures/font/frame_" + key / 2 + "_" + (key % 2 == 1 ? "square" : "circle") + ".png";
        try (InputStream resource = plugin.owner().getResource(name)) {
            if (resource == null) throw new IOException("Missing minimap frame: " + name);
            BufferedImage image = ImageIO.read(resource);
            if (image == null) throw new IOException("Invalid minimap frame: " + name);
            List<FrameTile> tiles = new ArrayList<>();
            for (int y = 0; y < 500; y += 40) {
                for (int x = 0; x < 500; x += 40) {
                    // 40x40 tile with a one-pixel border on each side
                    int[] argb = new int[1764];
                    boolean visible = false;
                    for (int py = 0; py < 42; py++) {
                        for (int px = 0; px < 42; px++) {
                            int sx = x + px - 1;
                            int sy = y + py - 1;
                            // Border pixels outside the frame stay zero, so they are transparent.
                            if (sx < 0 || sx >= 500 || sy < 0 || sy >= 500) continue;
                            // The 500x500 frame is stored as four 250-pixel quadrants, each placed
                            // 3 pixels into a 254-pixel cell. For example, sx = 260 reads source
                            // column 1 * 254 + 3 + 10 = 267.
                            int rgb = image.getRGB(sx / 250 * 254 + 3 + sx % 250,
                                sy / 250 * 254 + 3 + sy % 250);
                            argb[py * 42 + px] = rgb;
                            // Only the 40x40 interior decides visibility; the border alone never
                            // keeps a tile.
                            visible |= px > 0 && px <= 40 && py > 0 && py <= 40 && rgb >>> 24 > 0;
                        }
                    }
                    // Fully transparent tiles are dropped, so the tile count differs between
                    // frames.
                    if (!visible) continue;
                    // Tiles start every 40 pixels up to 480, so the last column and row are 20
                    // pixels wide.
                    tiles.add(new FrameTile(x, y, Math.min(40, 500 - x),
                        Math.min(40, 500 - y), LegacyRgba.encode(argb)));
                }
            }
            // The immutable list is shared by every viewer of this key.
            return List.copyOf(tiles);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void show(Player player, SecondaryMinimapLayer layer, MinimapIconRenderer renderer, String key, GuiMinimapWire.DataGlyph cursor, int codepoint) {
        if (ResourcePackGuard.isLoading(player)) return;
        View view = viewers.get(player.getUniqueId());
        if (view == null) return;
        // A party layer with a skin head always takes the head path, whatever the key.
        SkinHead head = layer instanceof PartyMapTracker.Layer party ? party.head : null;
        // Icon keys that have no atlas glyph are drawn from the icon's own pixel data instead.
        if (head == null && key.startsWith("pose_icon/") && !MarkerIcons.hasGlyph(renderer.icon().key())) {
            showCustom(player, view, layer, renderer, cursor, Integer.parseInt(key.substring(key.lastIndexOf('v') + 1)));
            return;
        }
        // Kinds are 6 for a head, 1 for a radar pose, 2 for a player, 3 for a marker glyph and 4
        // for any other icon. Kind 1 has no sprite.
        int kind = head != null ? 6
            : key.startsWith("pose_radar/") ? 1
            : key.startsWith("player/") ? 2 : key.startsWith("hq_marker/") ? 3 : 4;
        // The variant is the number after the last 'v' of the key, so "player/v12" gives 12. A
        // non-numeric tail throws NumberFormatException.
        int variant = Integer.parseInt(key.substring(key.lastIndexOf('v') + 1));
        Sprite sprite = head != null ? headSprites.computeIfAbsent(head, skin -> new Sprite(32, 32, LegacyRgba.encode(skin.rgba())))
            : kind == 1 ? null : sprite(kind, codepoint, renderer);
        int mapId = layer.getBaseLayer().mapId();
        // Marks the base map id as drawn this pass so end() keeps its layer.
        view.seen.add(mapId);
        Entry entry = view.entries.get(mapId);
        boolean create = entry == null;
        if (create) {
            // A marker dropped in an earlier pass lends its already-built layer. create stays
            // true, so the layer is refilled and spawned again.
            entry = view.idle.pollFirst();
            if (entry == null) {
                entry = new Entry();
                entry.layer = factory.createMinimapLayer(player.getWorld(), (map, target, data) -> {});
            }
            view.entries.put(mapId, entry);
        }
        // 768 bytes is 6 rows of header.
        byte[] header = new byte[768];
        write(header, 0, 69);
        write(header, 8, 78);
        write(header, 16, 79);
        write(header, 24, 50);
        write(header, 32, view.frame);
        write(header, 128, kind);
        write(header, 136, variant);
        write(header, 144, sprite == null ? 1 : sprite.width);
        write(header, 152, sprite == null ? 1 : sprite.height);
        // The draw order counts up with each show and showCustom call in the pass and stops at
        // 255.
        write(header, 160, Math.min(255, view.order++));
        // Packs 64 bits: the shadow ARGB shifted right by one fills bits 0-30, the cursor plus
        // 2^23 masked to 24 bits fills bits 31-54, and the low 9 bits of alias fill bits 55-63.
        // For example, a cursor of -1 is stored as 8388607. Bit 9 of alias goes separately at
        // offset 320.
        long uniform = cursor.shadowArgb() >>> 1 & 0x7fff_ffffL
            | (long) (cursor.cursor() + 8_388_608 & 0xff_ffff) << 31
            | (long) (cursor.alias() & 511) << 55;
        for (int i = 0; i < 8; i++) write(header, 256 + i * 8, (int) (uniform >>> i * 8));
        write(header, 320, cursor.alias() >>> 9 & 1);
        // Player markers carry no motion bytes.
        if (kind != 2) motion(header, view, layer);
        // Sprites are compared by reference. A new layer or a different sprite gets a full resend,
        // and otherwise only a changed header is sent.
        if (create || sprite != entry.sprite) {
            // Cloning keeps the cached pixels intact while the header overwrites the first 768
            // bytes. Spriteless radar markers send 9 zeroed rows with the header on top.
            byte[] data = sprite == null ? new byte[1152] : sprite.pixels.clone();
            System.arraycopy(header, 0, data, 0, header.length);
            packets.updateLayer(player, entry.layer, 0, 0, 128, data.length / 128, data);
            if (create) packets.spawnLayer(player, entry.layer);
        } else if (!Arrays.equals(header, entry.header)) {
            packets.updateLayer(player, entry.layer, 0, 0, 128, 6, header);
        }
        entry.sprite = sprite;
        // The stored header is what the next pass compares against to skip updates.
        entry.header = header;
    }

    private void showCustom(Player player, View view, SecondaryMinimapLayer layer, MinimapIconRenderer renderer, GuiMinimapWire.DataGlyph cursor, int variant) {
        MinimapIcon icon = renderer.icon();
        int width = icon.width();
        int height = icon.height();
        // Icons wider or taller than 128 pixels, or with a data length that does not match, are
        // skipped without being marked seen, so end() despawns any layers they had.
        if (width < 1 || height < 1 || width > 128 || height > 128 || icon.data().length != width * height) return;
        int mapId = layer.getBaseLayer().mapId();
        view.seen.add(mapId);
        Custom custom = view.custom.computeIfAbsent(mapId, identity -> new Custom());
        byte[] header = new byte[768];
        write(header, 0, 69);
        write(header, 8, 78);
        write(header, 16, 79);
        write(header, 24, 50);
        write(header, 32, view.frame);
        write(header, 128, 5);
        write(header, 136, variant);
        write(header, 144, width);
        write(header, 152, height);
        write(header, 160, Math.min(255, view.order++));
        long uniform = cursor.shadowArgb() >>> 1 & 0x7fff_ffffL
            | (long) (cursor.cursor() + 8_388_608 & 0xff_ffff) << 31
            | (long) (cursor.alias() & 511) << 55;
        for (int i = 0; i < 8; i++) write(header, 256 + i * 8, (int) (uniform >>> i * 8));
        write(header, 320, cursor.alias() >>> 9 & 1);
        motion(header, view, layer);
        // The icon is split into parts of at most 120 rows, one layer each
        int layers = (height + 119) / 120;
        while (custom.layers.size() > layers) packets.despawnLayer(player, custom.layers.remove(custom.layers.size() - 1));
        for (int part = 0; part < layers; part++) {
            boolean create = part == custom.layers.size();
            if (create) custom.layers.add(factory.createMinimapLayer(player.getWorld(), (map, target, data) -> {}));
            int top = part * 120;
            int rows = Math.min(120, height - top);
            // A part is skipped when its layer exists and both the icon reference and the header
            // are unchanged.
            if (!create && custom.icon == icon && Arrays.equals(custom.header, header)) continue;
            boolean pixels = create || custom.icon != icon;
            // A part sends its pixel rows after the header rows when the layer is new or the icon
            // changed; otherwise it sends a 6-row header alone.
            byte[] data = new byte[128 * (pixels ? rows + LegacyRgba.HEADER_ROWS : 6)];
            System.arraycopy(header, 0, data, 0, header.length);
            // Each part records its first row and row count; for example, height 200 gives (0,
            // 120) and (120, 80).
            write(data, 384, top);
            write(data, 392, rows);
            if (pixels) {
                for (int row = 0; row < rows; row++) {
                    // Icon data is one byte per pixel, so each row copies width bytes into a
                    // 128-byte row.
                    System.arraycopy(icon.data(), (top + row) * width,
                        data, (LegacyRgba.HEADER_ROWS + row) * 128, width);
                }
            }
            packets.updateLayer(player, custom.layers.get(part), 0, 0, 128, data.length / 128, data);
            if (create) packets.spawnLayer(player, custom.layers.get(part));
        }
        custom.icon = icon;
        custom.header = header;
    }

    private static void motion(byte[] data, View view, SecondaryMinimapLayer layer) {
        GuiPlayerPose pose = view.pose;
        // Only LegacyPlayerPose viewers and location-tracking layers get motion; other headers
        // keep zeros there.
        if (!(pose instanceof LegacyPlayerPose) || !layer.isTrackLocation()) return;
        double x = layer.getPositionX();
        double z = layer.getPositionZ();
        double previousX = x;
        double previousZ = z;
        if (layer instanceof PartyMapTracker.Layer party) {
            x = party.x;
            z = party.z;
            previousX = party.previousX;
            previousZ = party.previousZ;
        } else if (layer instanceof RadarLayer radar) {
            double remaining = GuiMinimapPacketSender.radarRemaining(radar, pose.tick);
            double previousRemaining = GuiMinimapPacketSender.radarRemaining(radar, pose.tick - 1L);
            x = radar.exactX() - radar.deltaX() * remaining;
            z = radar.exactZ() - radar.deltaZ() * remaining;
            previousX = radar.exactX() - radar.deltaX() * previousRemaining;
            previousZ = radar.exactZ() - radar.deltaZ() * previousRemaining;
        }
        double dx = x - pose.x();
        double dz = z - pose.z();
        double previousDx = previousX - pose.previousX();
        double previousDz = previousZ - pose.previousZ();
        // Caps each offset at 512 blocks while keeping its direction; for example, dx = 1000 and
        // dz = 0 scale by 0.512 to give 512.
        double scale = Math.min(1.0, 512.0 / Math.max(1.0, Math.hypot(dx, dz)));
        double previousScale = Math.min(1.0, 512.0 / Math.max(1.0, Math.hypot(previousDx, previousDz)));
        LegacyMotion.write(data, dx * scale, dz * scale, previousDx * previousScale, previousDz * previousScale, pose.tick);
    }

    private Sprite sprite(int kind, int codepoint, MinimapIconRenderer renderer) {
        String id = kind == 2 ? "player"
            : kind == 3 ? MarkerIcons.GLYPHS.get((codepoint - 59392) / 16)
            : renderer.icon().key();
        String key = kind + ":" + id;
        Sprite sprite = sprites.get(key);
        if (sprite != null) return sprite;
        // Non-glyph icons come from their own texture file and use the band at row 0.
        String path = "default/pack/assets/dalsalio_gui/textures/font/"
            + (kind == 3 ? "hq_markers.png" : "icon/" + MarkerIcons.textureKey(id) + ".png");
        try (InputStream resource = plugin.owner().getResource(path)) {
            if (resource == null) throw new IOException("Missing marker sprite: " + path);
            BufferedImage image = ImageIO.read(resource);
            if (image == null) throw new IOException("Invalid marker sprite: " + path);
            int index = kind == 3 ? MarkerIcons.GLYPHS.indexOf(id) * 32 : 0;
            int rgb = image.getRGB(0, index);
            int w = rgb >>> 8 & 255;
            int h = rgb & 255;
            int[] argb = image.getRGB(2, index + 2, w, h, null, 0, w);
            Sprite built = new Sprite(w, h, LegacyRgba.encode(argb));
            // Only successful loads are cached; a failed load throws again on every call.
            sprites.put(key, built);
            return built;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void end(Player player) {
        View view = viewers.get(player.getUniqueId());
        if (view == null) return;
        // A pass without frame() despawns all frame tiles and resets the keys, so the next frame()
        // sends everything.
        if (!view.frameSeen) {
            for (int i = 0; i < view.frameCount; i++) {
                packets.despawnLayer(player, view.frameLayers.get(i));
            }
            view.frameCount = 0;
            view.frameKey = -1;
            view.frameVariant = -1;
        }
        for (Iterator<Map.Entry<Integer, Entry>> iterator = view.entries.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, Entry> item = iterator.next();
            if (!view.seen.contains(item.getKey())) {
                packets.despawnLayer(player, item.getValue().layer);
                // Up to 128 despawned entries are kept idle for reuse by show().
                if (view.idle.size() < 128) view.idle.addLast(item.getValue());
                iterator.remove();
            }
        }
        for (Iterator<Map.Entry<Integer, Custom>> iterator = view.custom.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, Custom> item = iterator.next();
            if (view.seen.contains(item.getKey())) continue;
            // Custom icon layers are not pooled; they are discarded with their entry.
            for (MinimapLayer layer : item.getValue().layers) packets.despawnLayer(player, layer);
            iterator.remove();
        }
    }

    // Writes the low 8 bits of value, one byte per bit (0 or 4)
    private static void write(byte[] data, int offset, int value) {
        // Value 5 writes the bytes 4, 0, 4, 0, 0, 0, 0, 0.
        for (int i = 0; i < 8; i++) data[offset + i] = (value & 1 << i) == 0 ? (byte) 0 : (byte) 4;
    }

    void hide(Player player) {
        if (!viewers.containsKey(player.getUniqueId())) return;
        // An empty pass leaves nothing seen, so every marker and frame layer is despawned while
        // the view stays.
        begin(player);
        end(player);
    }

    void forget(Player player) {
        View view = viewers.remove(player.getUniqueId());
        if (view == null) return;
        // Idle entries are not touched because end() already despawned them.
        for (MinimapLayer layer : view.frameLayers) packets.despawnLayer(player, layer);
        for (Entry entry : view.entries.values()) packets.despawnLayer(player, entry.layer);
        for (Custom custom : view.custom.values()) {
            for (MinimapLayer layer : custom.layers) packets.despawnLayer(player, layer);
        }
    }

    /**
     * Despawning and respawning every active layer resends it to the client unchanged; a world
     * change drops the view instead.
     */
    void relocate(Player player) {
        View view = viewers.get(player.getUniqueId());
        if (view == null) return;
        if (!view.world.equals(player.getWorld().getUID())) {
            forget(player);
            return;
        }
        for (int i = 0; i < view.frameCount; i++) {
            MinimapLayer layer = view.frameLayers.get(i);
            packets.despawnLayer(player, layer);
            packets.spawnLayer(player, layer);
        }
        for (Entry entry : view.entries.values()) {
            packets.despawnLayer(player, entry.layer);
            packets.spawnLayer(player, entry.layer);
        }
        for (Custom custom : view.custom.values()) {
            for (MinimapLayer layer : custom.layers) {
                packets.despawnLayer(player, layer);
                packets.spawnLayer(player, layer);
            }
        }
    }

    @Override
    public void close() {
        // The keys are copied because forget() removes entries during the loop. Offline players
        // get no despawn packets; their views are simply cleared.
        for (UUID id : List.copyOf(viewers.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) forget(player);
        }
        viewers.clear();
        sprites.clear();
        frames.clear();
        headSprites.clear();
    }

    private static final class View {
        UUID world;
        int order;
        int frame;
        GuiPlayerPose pose;
        final Map<Integer, Entry> entries = new HashMap<>();
        final Deque<Entry> idle = new ArrayDeque<>();
        final Map<Integer, Custom> custom = new HashMap<>();
        final Set<Integer> seen = new HashSet<>();
        final List<MinimapLayer> frameLayers = new ArrayList<>();
        /**
         * -1 means no frame has been sent, so the next frame() always differs.
         */
        int frameKey = -1;
        int frameVariant = -1;
        int frameCount;
        boolean frameSeen;
    }

    /**
     * One pooled marker layer with the sprite and header last sent through it.
     */
    private static final class Entry {
        MinimapLayer layer;
        Sprite sprite;
        byte[] header;
    }

    private static final class Custom {
        final List<MinimapLayer> layers = new ArrayList<>();
        MinimapIcon icon;
        byte[] header;
    }

    private record Sprite(int width, int height, byte[] pixels) {}

    private record FrameTile(int x, int y, int width, int height, byte[] pixels) {}
}
