/*
 * Mirrors a player's terrain layer as four client-side map layers, one quadrant each. render picks
 * the first visible session layer of TERRAIN_WIDTH-squared size whose metadata field reads 10. It
 * creates the four layers once per player and world, then sends each one a bit-encoded header,
 * motion data for legacy poses and, when the pixels changed, a padded crop of its quadrant. A
 * per-player Tiles record remembers what was last sent, so an unchanged frame sends nothing.
 * forget despawns a viewer's layers, relocate respawns them, and close forgets every online
 * viewer.
 */
package sk.dalsalio.minimap.clientside.gui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import sk.dalsalio.common.pack.ResourcePackGuard;
import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.clientside.impl.NMSClientsideMinimapFactory;
import sk.dalsalio.minimap.clientside.impl.NMSMinimapPacketSender;
import sk.dalsalio.minimap.map.MinimapLayer;

final class LegacyTerrain implements AutoCloseable {
    /**
     * Each quadrant is TILE 72 pixels plus an 11-pixel GUTTER on both sides (72 + 22 = PIXELS 94);
     * ROWS is the 8 header rows plus those 94.
     */
    static final int GUTTER = 11;
    static final int TILE = 72;
    static final int PIXELS = 94;
    static final int ROWS = 102;
    private final NMSClientsideMinimapFactory factory = new NMSClientsideMinimapFactory();
    private final NMSMinimapPacketSender packets;
    private final Map<UUID, Tiles> viewers = new HashMap<>();

    LegacyTerrain(DalsalioMinimap plugin) {
        packets = new NMSMinimapPacketSender(plugin);
    }

    void render(Player player, GuiMinimapPacketSender.Session session) {
        GuiMinimapPacketSender.LayerState layer = null;
        // While the resource pack loads or a fullscreen background is shown, no layer is chosen
        // and the viewer's map layers are removed.
        if (!ResourcePackGuard.isLoading(player)
                && GuiMinimapPacketSender.fullscreenBackground(session) == null) {
            for (GuiMinimapPacketSender.LayerState candidate : session.layers.values()) {
                if (!candidate.visible
                        || candidate.raw == null
                        || candidate.raw.length != GuiMinimapWire.TERRAIN_WIDTH * GuiMinimapWire.TERRAIN_WIDTH) {
                    continue;
                }
                if (GuiMinimapWire.unsigned(candidate.metadata, 105, 0) == 10) {
                    layer = candidate;
                    break;
                }
            }
        }
        if (layer == null) {
            forget(player);
            return;
        }
        Tiles tiles = viewers.get(player.getUniqueId());
        // Layers belong to one world, so after a world change they are dropped and rebuilt.
        if (tiles != null
                && !tiles.world.equals(player.getWorld().getUID())) {
            forget(player);
            tiles = null;
        }
        if (tiles == null) {
            tiles = new Tiles(player.getWorld().getUID());
            for (int i = 0; i < 4; i++) {
                // The layers get an empty callback; their content comes only from the updateLayer
                // messages below.
                tiles.layers[i] = factory.createMinimapLayer(
                        player.getWorld(), (map, l, r) -> {
                        });
            }
            viewers.put(player.getUniqueId(), tiles);
        }

        GuiMinimapWire.TerrainPose pose =
                GuiMinimapWire.terrainPose(
                        session.pose.x,
                        session.pose.z,
                        layer.originX,
                        layer.originZ,
                        session.pose.dx,
                        session.pose.dz,
                        session.pose.tick,
                        layer.metadata);
        int maskSlot = GuiMinimapWire.variant(layer.metadata);
        int frame = Math.min(5, GuiMinimapWire.unsigned(
                layer.metadata, 41, 0));
        // The arrays are compared by reference, so only a new raw array counts as new pixels.
        boolean pixels = tiles.raw != layer.raw;
        // The early return needs every cached field to match. New Tiles has no raw array, so its
        // first render always sends.
        if (!pixels
                && tiles.poseKey == pose.key()
                && tiles.variant == maskSlot
                && tiles.frame == frame
                && tiles.x == session.pose.x()
                && tiles.z == session.pose.z()
                && tiles.previousX == session.pose.previousX()
                && tiles.previousZ == session.pose.previousZ()) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            // Without new pixels only the first 6 rows are sent (768 bytes), which updates just
            // the header region.
            byte[] message = new byte[pixels ? ROWS * 128 : 6 * 128];
            // Each header field takes 8 bytes, one per bit: a fixed marker and the frame at
            // offsets 0 to 32, the quadrant index at 128, the mask variant at 136, four bytes of
            // the shifted shadow color at 144 to 168, and the alias split over 176 and 184.
            write(message, 0, 'E');
            write(message, 8, 'N');
            write(message, 16, 'O');
            write(message, 24, 55);
            write(message, 32, frame);
            write(message, 16 * 8, i);
            write(message, 17 * 8, maskSlot);
            int offset = (pose.shadowArgb() >>> 1);
            for (int p = 0; p < 4; p++) {
                write(message, 18 * 8 + p * 8, offset >>> p * 8);
            }
            write(message, 22 * 8, pose.alias());
            write(message, 23 * 8, pose.alias() >>> 8);
            // Only legacy poses carry positions, made relative to the layer origin.
            if (session.pose instanceof LegacyPlayerPose) {
                LegacyMotion.write(
                        message,
                        session.pose.x() - layer.originX,
                        session.pose.z() - layer.originZ,
                        session.pose.previousX() - layer.originX,
                        session.pose.previousZ() - layer.originZ,
                        session.pose.tick);
            }
            if (pixels) {
                copyTile(layer.raw, i, message);
            }
            packets.updateLayer(player, tiles.layers[i],
                    0, 0, 128, pixels ? ROWS : 6, message);
            // A layer is spawned only on the first render for this Tiles, after its first update
            // has been sent.
            if (tiles.raw == null) {
                packets.spawnLayer(player, tiles.layers[i]);
            }
        }
        // The cache is updated only after all four quadrants are sent.
        tiles.raw = layer.raw;
        tiles.poseKey = pose.key();
        tiles.variant = maskSlot;
        tiles.frame = frame;
        tiles.x = session.pose.x();
        tiles.z = session.pose.z();
        tiles.previousX = session.pose.previousX();
        tiles.previousZ = session.pose.previousZ();
    }

    /**
     * Quadrant slot i starts at column (i % 2) * 72 and row (i / 2) * 72 and reads 11 pixels
     * before and after it, clamped to 0..143 so edges repeat. Example: for slot 3, column 0 reads
     * x 61 and column 93 reads 154, clamped to 143. Output starts below the header rows, and
     * columns 94 to 127 stay zero.
     */
    static void copyTile(byte[] raw, int tileSlot, byte[] message) {
        int left = tileSlot % 2 * TILE;
        int top = tileSlot / 2 * TILE;
        for (int row = 0; row < PIXELS; row++) {
            int source = top + row - GUTTER;
            source = Math.max(0, Math.min(143, source));
            for (int col = 0; col < PIXELS; col++) {
                int sx = left + col - GUTTER;
                sx = Math.max(0, Math.min(143, sx));
                message[(LegacyRgba.HEADER_ROWS + row) * 128 + col] =
                        raw[source * GuiMinimapWire.TERRAIN_WIDTH + sx];
            }
        }
    }

    /**
     * Writes the low 8 bits of value least significant first, as 4 for a set bit and 0 for a clear
     * one; 5 becomes 4,0,4,0,0,0,0,0.
     */
    private static void write(byte[] message, int offset, int value) {
        for (int b = 0; b < 8; b++) {
            message[offset + b] =
                    (value & (1 << b)) == 0 ? (byte) 0 : (byte) 4;
        }
    }

    void forget(Player player) {
        Tiles tiles = viewers.remove(player.getUniqueId());
        if (tiles == null) {
            return;
        }
        for (MinimapLayer layer : tiles.layers) {
            packets.despawnLayer(player, layer);
        }
    }

    /**
     * Despawns and respawns each layer so the client shows them again; for a player now in another
     * world the layers are forgotten instead.
     */
    void relocate(Player player) {
        Tiles tiles = viewers.get(player.getUniqueId());
        if (tiles == null) {
            return;
        }
        if (!tiles.world.equals(player.getWorld().getUID())) {
            forget(player);
            return;
        }
        for (MinimapLayer layer : tiles.layers) {
            packets.despawnLayer(player, layer);
            packets.spawnLayer(player, layer);
        }
    }

    @Override
    public void close() {
        // Iterates over a copy because forget removes entries from the map; entries for offline
        // players are dropped by clear without despawn packets.
        for (UUID id : List.copyOf(viewers.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                forget(player);
            }
        }
        viewers.clear();
    }

    private static final class Tiles {
        final UUID world;
        final MinimapLayer[] layers =
                new MinimapLayer[4];
        byte[] raw;
        /**
         * These start values never match a real frame (NaN equals nothing), so the first
         * comparison in render always fails.
         */
        long poseKey = Long.MIN_VALUE;
        int variant = -1;
        int frame = -1;
        double x = Double.NaN;
        double z;
        double previousX;
        double previousZ;

        Tiles(UUID world) {
            this.world = world;
        }
    }
}
