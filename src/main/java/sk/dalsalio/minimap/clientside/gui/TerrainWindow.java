/*
 * Assembles a 144 by 144 block window from 128 by 128 cached tiles, each centered on a multiple of
 * 128. keys lists the cache key of every tile the window at x, z touches, and copy fills the
 * output from tiles supplied by a callback. Both use the same cell loop, so they cover the same
 * cells. contains checks that a player is still near the window's center.
 */
package sk.dalsalio.minimap.clientside.gui;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import org.bukkit.World;

import sk.dalsalio.minimap.map.renderer.world.cache.WorldMapCache;

public final class TerrainWindow {
    private TerrainWindow() {
    }

    public static LongList keys(World world, int x, int z) {
        LongArrayList keys = new LongArrayList(9);
        // Adding 64 and clearing the low 7 bits picks the cell whose span [c-64, c+64) holds the
        // point. Example: x 100 gives cells 128 and 256; x 63 reaches three cells (0, 128, 256),
        // so a window spans at most 3 cells per axis and 9 in all.
        int maximumX = x + 143 + 64 >> 7 << 7;
        int maximumZ = z + 143 + 64 >> 7 << 7;
        for (int cellZ = z + 64 >> 7 << 7;
                cellZ <= maximumZ;
                cellZ += 128) {
            for (int cellX = x + 64 >> 7 << 7;
                    cellX <= maximumX;
                    cellX += 128) {
                keys.add(WorldMapCache.getKey(
                        world, cellX, cellZ));
            }
        }
        return keys;
    }

    public static void copy(
            int x,
            int z,
            byte[] out,
            Tiles tiles) {
        if (out.length != 144
                * 144) {
            throw new IllegalArgumentException(
                    "terrain window size");
        }
        int maximumX = x + 143 + 64 >> 7 << 7;
        int maximumZ = z + 143 + 64 >> 7 << 7;
        for (int cellZ = z + 64 >> 7 << 7;
                cellZ <= maximumZ;
                cellZ += 128) {
            for (int cellX = x + 64 >> 7 << 7;
                    cellX <= maximumX;
                    cellX += 128) {
                byte[] tile = tiles.get(cellX, cellZ);
                // Clips the cell's span to the window on each axis.
                int startX = Math.max(x, cellX - 64);
                int endX =
                        Math.min(
                                x + 144,
                                cellX + 64);
                int startZ = Math.max(z, cellZ - 64);
                int endZ =
                        Math.min(
                                z + 144,
                                cellZ + 64);
                for (int blockZ = startZ;
                        blockZ < endZ;
                        blockZ++) {
                    int localZ = blockZ - cellZ + 64;
                    int localX = startX - cellX + 64;
                    // Cached tiles are stored rotated by 180 degrees, so read them backwards.
                    int source =
                            (127 - localZ) * 128
                                    + 127
                                    - localX;
                    int target =
                            (blockZ - z) * 144
                                    + startX
                                    - x;
                    for (int blockX = startX;
                            blockX < endX;
                            blockX++) {
                        out[target++] = tile[source--];
                    }
                }
            }
        }
    }

    @FunctionalInterface
    public interface Tiles {
        /**
         * Receives the cell's aligned center coordinates and must return a 128 by 128 array.
         */
        byte[] get(int alignedX, int alignedZ);
    }

    public static boolean contains(
            double playerX,
            double playerZ,
            int originX,
            int originZ) {
        // True only when the player is less than 3 blocks from origin + 72 on both axes; with
        // origin 0, x 74.9 passes and 75 fails.
        return Math.abs(playerX - originX - 72) < 3
                && Math.abs(playerZ - originZ - 72) < 3;
    }
}
