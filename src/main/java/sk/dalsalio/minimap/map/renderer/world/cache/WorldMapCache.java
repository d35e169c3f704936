package sk.dalsalio.minimap.map.renderer.world.cache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;

import sk.dalsalio.hud.map.TileWindow;

/**
 * Terrain tiles of 128x128 blocks, one per world position that is a multiple of 128, each covering the 64 blocks
 * on every side of it and stored rotated by 180 degrees. Tiles are rendered in 16x16 patches as their chunks load.
 * Tiles in no viewer's window are idle: they are dropped after the idle time or when they exceed the idle budget.
 */
public class WorldMapCache<R extends CacheableWorldMinimapRenderer> {
    private static final int TILE_BYTES = 128 * 128;
    /**
     * This is static, so every cache shares it. Each world UID gets the next index in first-seen
     * order, hence the lock.
     */
    private static final Map<UUID, Integer> WORLDS = new HashMap<>();

    private final R renderer;
    private final Map<Long, Tile> tiles = new HashMap<>();
    private final Map<UUID, LongList> viewers = new HashMap<>();
    private long maxIdleBytes = 4L << 20;
    private long idleNanos = 5_000_000_000L;

    public WorldMapCache(R renderer) {
        this.renderer = renderer;
    }

    /** Key of the tile at the aligned position x/z (multiples of 128) of the world. */
    public static long getKey(World world, int x, int z) {
        int index;
        synchronized (WORLDS) {
            index = WORLDS.computeIfAbsent(world.getUID(), id -> WORLDS.size());
        }
        // Bits 48 and up hold the world index, then 24 bits of tile x and 24 of tile z. Negative
        // tiles wrap within their field: x -128 gives 0xFFFFFF.
        return (long) index << 48 | ((long) (x >> 7) & 0xFFFFFFL) << 24 | (long) (z >> 7) & 0xFFFFFFL;
    }

    public synchronized void configureIdleCache(int maxIdleMib, double idleSeconds) {
        // Negative settings count as 0. A 0 MiB budget drops every idle tile at the next eviction.
        maxIdleBytes = Math.max(0, maxIdleMib) * (1L << 20);
        idleNanos = (long) (Math.max(0, idleSeconds) * 1_000_000_000L);
    }

    /** Replaces the tiles the viewer's window uses; those stay cached while the viewer is online. */
    public synchronized void setViewerChunks(UUID viewer, LongList keys) {
        viewers.put(viewer, keys);
        evict();
    }

    /** The tile centred on the aligned position x/z, rendering whatever of it is still missing. */
    public synchronized byte[] get(World world, int x, int z) {
        long key = getKey(world, x, z);
        Tile tile = tiles.get(key);
        if (tile == null) {
            // A tile centred on aligned x starts 64 blocks west of it: tile 0 covers -64 to 63.
            tile = new Tile(x - 64, z - 64);
            tiles.put(key, tile);
        }
        // Stamped on every read, so eviction drops the least recently read tiles first.
        tile.used = System.nanoTime();
        // One bit per patch, all 64 set at creation. A bit is cleared only when renderPatch
        // succeeds, so patches with unloaded chunks are retried on the next get.
        if (tile.pending != 0) {
            for (int patch = 0; patch < 64; patch++) {
                if ((tile.pending & 1L << patch) != 0
                        && renderer.renderPatch(world, tile.baseX, tile.baseZ, patch, tile.bytes)) {
                    tile.pending &= ~(1L << patch);
                }
            }
        }
        return tile.bytes;
    }

    /** Composes the 128x128 window whose north-west block is originX/originZ, in the tiles' orientation. */
    public void window(World world, int originX, int originZ, byte[] target) {
        // Picks the aligned tile whose span holds originX. For originX 36 that is tile 0, at
        // offset 100, so 28 columns come from tile 0 and 100 from tile 128.
        int cellX = originX + 64 >> 7 << 7;
        int cellZ = originZ + 64 >> 7 << 7;
        TileWindow.compose(get(world, cellX, cellZ), get(world, cellX + 128, cellZ),
                get(world, cellX, cellZ + 128), get(world, cellX + 128, cellZ + 128),
                originX - cellX + 64, originZ - cellZ + 64, target);
    }

    /** Marks the patches a changed block shades stale: its own and the one south of it. */
    public synchronized void invalidate(Block block) {
        World world = block.getWorld();
        // Both z and z + 1 are marked. The south neighbour may lie in the next tile, which is then
        // looked up on its own.
        for (int z = block.getZ(); z <= block.getZ() + 1; z++) {
            Tile tile = tiles.get(getKey(world, block.getX() + 64 >> 7 << 7, z + 64 >> 7 << 7));
            // Patch = row * 8 + column of 16-block steps inside the tile. A block 37 east and 5
            // south of the base marks patch 2.
            if (tile != null) tile.pending |= 1L << ((z - tile.baseZ >> 4) * 8 + (block.getX() - tile.baseX >> 4));
        }
    }

    private void evict() {
        LongOpenHashSet active = new LongOpenHashSet();
        // Offline viewers are dropped first, so their tiles count as idle in this pass.
        viewers.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);
        for (LongList keys : viewers.values()) active.addAll(keys);
        long now = System.nanoTime();
        List<Map.Entry<Long, Tile>> idle = new ArrayList<>();
        for (Iterator<Map.Entry<Long, Tile>> iterator = tiles.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, Tile> entry = iterator.next();
            if (active.contains(entry.getKey().longValue())) continue;
            // Tiles idle longer than idleNanos go at once; the rest are checked against the byte
            // budget.
            if (now - entry.getValue().used > idleNanos) iterator.remove();
            else idle.add(entry);
        }
        // The default budget of 4 MiB holds 256 tiles of 16 KiB. With 300 idle tiles, the 44 read
        // longest ago are removed.
        long excess = (long) idle.size() * TILE_BYTES - maxIdleBytes;
        if (excess <= 0) return;
        idle.sort(Comparator.comparingLong(entry -> entry.getValue().used));
        for (int i = 0; i < idle.size() && excess > 0; i++, excess -= TILE_BYTES) {
            tiles.remove(idle.get(i).getKey());
        }
    }

    private static final class Tile {
        final int baseX;
        final int baseZ;
        final byte[] bytes = new byte[TILE_BYTES];
        long pending = -1L;
        long used;

        Tile(int baseX, int baseZ) {
            this.baseX = baseX;
            this.baseZ = baseZ;
        }
    }
}
