/*
 * Turns world columns into 128×128 map color bytes. sample finds a column's top block whose color
 * is not MaterialMapColor.b, along with its fluid depth and any configured override, and color
 * shades that block against the column to its north. renderFully draws the whole square, Snapshot
 * draws it in 64 ordered 16×16 steps, renderPatch draws one patch alone, and updateBlock draws one
 * pixel. All of them write pixel (x, z) to index (127 - z) * 128 + 127 - x, so (0, 0) lands at
 * 16383.
 */
package sk.dalsalio.minimap.map.renderer.world;

import net.minecraft.core.BlockPosition;
import net.minecraft.core.EnumDirection;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.chunk.Chunk;
import net.minecraft.world.level.levelgen.HeightMap;
import net.minecraft.world.level.material.MaterialMapColor;

import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;

import sk.dalsalio.minimap.config.BlockConfig;
import sk.dalsalio.minimap.map.renderer.world.cache.CacheableWorldMinimapRenderer;
import sk.dalsalio.minimap.map.renderer.world.cache.WorldMapCache;

public class VanillaWorldMinimapRenderer implements CacheableWorldMinimapRenderer {

    private final WorldMapCache<VanillaWorldMinimapRenderer> cache = new WorldMapCache<>(this);

    /**
     * Holds one column's result; each call reuses a single instance, so every sample overwrites
     * all three fields.
     */
    private static final class Sample {

        MaterialMapColor color;
        int height;
        int fluidDepth;
    }

    private void sample(final World world, final Chunk chunk, final BlockPosition.MutableBlockPosition pos, final BlockPosition.MutableBlockPosition subpos,
            final int x, final int z, final int minY, final Sample sample) {
        // Reset up front because the ceiling branch returns without touching it.
        sample.fluidDepth = 0;
        // dimensions with a ceiling get a fixed-height noise pattern instead of their top blocks
        if(world.getDimensionManager().hasCeiling()) {
            // One bit of a hash of x and z picks between two block types, and the fixed height of
            // 100 makes neighbouring columns shade as level.
            int pattern = x + z * 231871;
            sample.color = ((pattern * pattern * 31287121 + pattern * 11 >> 20 & 1)
                    == 0 ? Blocks.j : Blocks.b).getBlockData().d(world,
                            BlockPosition.b);
            sample.height = 100;
            return;
        }

        pos.d(x, 0, z);
        int y;
        IBlockData state;
        // Starts one above the heightmap value and steps down while the color is
        // MaterialMapColor.b; if nothing lies above minY + 1, Blocks.z is used at that height.
        if((y = chunk.getHighestBlock(HeightMap.Type.b, x, z) + 1)
                > minY + 1) {
            do {
                pos.t(--y);
                state = chunk.getType(pos);
            } while(state.d(world, pos) == MaterialMapColor.b && y > minY);
            // fluidDepth counts each block checked below the surface, including the first
            // non-fluid one: fluid at 62, 61 and 60 over stone at 59 gives 3.
            if(y > minY && !state.getFluid().isEmpty()) {
                int submerged = y - 1;
                subpos.g(pos);
                IBlockData subState;
                do {
                    subpos.t(submerged--);
                    subState = chunk.getType(subpos);
                    sample.fluidDepth++;
                } while(submerged > minY && !subState.getFluid().isEmpty());
                // If the surface state fails the d check with EnumDirection.b, its fluid's block
                // data is colored instead.
                if(!state.d(world, pos, EnumDirection.b))
                    state = state.getFluid().getBlockData();
            }
        } else
            state = Blocks.z.getBlockData();

        sample.height = y;
        sample.color = BlockConfig.instance().getResolvedOverrides()
                .get(state);
        if(sample.color == null)
            sample.color = state.d(world, pos);
    }

    private static byte color(final Sample sample, final double adjacent, final int x, final int z) {
        int shade;
        if(sample.color == MaterialMapColor.n) {
            // Depth 3 on an even cell gives 0.3 and shade 2; depth 5 gives 0.5 and shade 1; depth
            // 8 on an odd cell gives 1.0 and shade 0.
            double d = sample.fluidDepth * 0.1 + (x + z & 1) * 0.2;
            shade = d < 0.5 ? 2 : d > 0.9 ? 0 : 1;
        } else {
            // A column one block above its northern neighbour gives 0.6 (shade 1) on an even cell
            // and 1.0 (shade 2) on an odd one; equal heights always give 1.
            double d = (sample.height - adjacent) * 4 / 5 + ((x + z & 1) - 0.5) * 0.4;
            shade = d > 0.6 ? 2 : d < -0.6 ? 0 : 1;
        }
        return (byte) (sample.color.am * 4 + shade);
    }

    @Override
    public void renderFully(final org.bukkit.World world, final int originX, final int originZ,
            final byte[] bytes) {
        World nms = ((CraftWorld) world).getHandle();
        int minHeight = world.getMinHeight();

        BlockPosition.MutableBlockPosition pos = new BlockPosition.MutableBlockPosition(),
                subpos = new BlockPosition.MutableBlockPosition();
        Sample sample = new Sample();

        // Z bounds begin at originZ - 1 to hold the extra north row: origin -64 spans 8 chunk
        // columns in X but 9 in Z.
        int baseChunkX = originX >> 4, baseChunkZ = (originZ - 1) >> 4;
        int chunksX = ((originX + 127) >> 4) - baseChunkX + 1, chunksZ = ((originZ + 127) >> 4) - baseChunkZ + 1;
        Chunk[] chunks = new Chunk[chunksX * chunksZ];
        for(int x = 0; x < 128; x++) {
            double height = 0;
            final int atX = x + originX;
            // Row -1 is sampled only to seed the north height of row 0.
            for(int z = -1; z < 128; z++) {
                final int atZ = z + originZ;

                final int chunkIndex = ((atX >> 4) - baseChunkX) * chunksZ + (atZ >> 4) - baseChunkZ;
                Chunk chunk = chunks[chunkIndex];
                // Each chunk is fetched once and cached in the flat array; a null result is
                // fetched again on later pixels.
                if(chunk == null)
                    chunks[chunkIndex] = chunk = nms.getChunkProvider().a(atX >> 4, atZ >> 4);

                // Skipped pixels keep their old bytes, and height keeps its last value for the
                // next row.
                if(chunk == null || chunk.isEmpty())
                    continue;
                sample(nms, chunk, pos, subpos, atX, atZ, minHeight, sample);
                final double adjacent = height;
                height = sample.height;

                if(z >= 0)
                    bytes[(127 - z) * 128 + 127 - x] = color(sample, adjacent, x, z);
            }
        }
    }

    public Snapshot snapshot(final org.bukkit.World world, final int originX,
            final int originZ, final byte[] bytes) {
        return new Snapshot(world, originX, originZ, bytes);
    }

    public final class Snapshot {

        private final org.bukkit.World world;
        private final int baseX, baseZ;
        private final byte[] bytes;
        /**
         * Last height per map column, carried from one patch to the patch below so that its first
         * row has a north neighbour; this relies on patches running in order.
         */
        private final int[] heights = new int[128];
        private int patch;

        private Snapshot(final org.bukkit.World world, final int baseX, final int baseZ, final byte[] bytes) {
            this.world = world;
            this.baseX = baseX;
            this.baseZ = baseZ;
            this.bytes = bytes;
        }

        /**
         * Renders the next patch and returns true once all 64 are done; later calls return true at
         * once.
         */
        public boolean step() {
            if(patch == 64)
                return true;

            World nms = ((CraftWorld) world).getHandle();

            int px = (patch % 8) * 16, pz = (patch / 8) * 16;
            int minHeight = world.getMinHeight();
            BlockPosition.MutableBlockPosition pos = new BlockPosition.MutableBlockPosition(),
                    subpos = new BlockPosition.MutableBlockPosition();
            Sample sample = new Sample();

            Chunk chunk = nms.getChunkProvider().a((baseX + px) >> 4,
                    (baseZ + pz) >> 4);
            // Only top-row patches sample the row north of the area, from the chunk that holds
            // baseZ - 1.
            Chunk north = pz == 0 ? nms.getChunkProvider().a((baseX + px) >> 4,
                    (baseZ - 1) >> 4) : null;
            for(int x = px; x < px + 16; x++) {
                if(north != null && !north.isEmpty()) {
                    sample(nms, north, pos, subpos, baseX + x, baseZ - 1, minHeight, sample);
                    heights[x] = sample.height;
                }
                // A missing or empty chunk leaves its pixels and the carried heights as they were.
                if(chunk == null || chunk.isEmpty())
                    continue;
                for(int z = pz; z < pz + 16; z++) {
                    sample(nms, chunk, pos, subpos, baseX + x, baseZ + z, minHeight, sample);

                    bytes[(127 - z) * 128 + 127 - x] = color(sample, heights[x], x, z);
                    heights[x] = sample.height;
                }
            }

            return ++patch == 64;
        }
    }

    public boolean renderPatch(final org.bukkit.World world, final int baseX, final int baseZ, final int patch,
            final byte[] bytes) {
        final World nms = ((CraftWorld) world).getHandle();

        // Patch 10 covers x 32–47 and z 16–31, with eight patches per row.
        final int px = (patch % 8) * 16, pz = (patch / 8) * 16;
        final Chunk chunk = nms.getChunkProvider()
                .a((baseX + px) >> 4, (baseZ + pz) >> 4),
                north = nms.getChunkProvider().a((baseX + px) >> 4, (baseZ + pz - 1) >> 4);
        // Needs both the patch's chunk and the chunk holding the row above; otherwise it returns
        // false with nothing written.
        if(chunk == null || north == null)
            return false;

        final BlockPosition.MutableBlockPosition pos = new BlockPosition.MutableBlockPosition(),
                subpos = new BlockPosition.MutableBlockPosition();
        final Sample sample = new Sample();

        for(int x = px; x < px + 16; x++) {
            double height = 0;
            // Starts one row north, taken from the north chunk, to seed the comparison height.
            for(int z = pz - 1; z < pz + 16; z++) {
                sample(nms, z < pz ? north : chunk, pos, subpos, baseX + x, baseZ + z, world.getMinHeight(), sample);
                final double adjacent = height;
                height = sample.height;

                if(z >= pz)
                    bytes[(127 - z) * 128 + 127 - x] = color(sample, adjacent, x, z);
            }
        }
        return true;
    }

    @Override
    public void updateBlock(final Block block, final int index, final byte[] bytes) {
        World nms = ((CraftWorld) block.getWorld()).getHandle();
        final int x = block.getX(), z = block.getZ(), minHeight = block.getWorld().getMinHeight();
        BlockPosition.MutableBlockPosition pos = new BlockPosition.MutableBlockPosition(),
                subpos = new BlockPosition.MutableBlockPosition();
        Sample sample = new Sample();

        double height = 0;
        // dz = -1 samples the block to the north for shading; if its chunk is missing, the
        // comparison height stays 0.
        for(int dz = -1; dz <= 0; dz++) {
            final Chunk chunk = nms.getChunkProvider().a(x >> 4, (z + dz) >> 4);
            if(chunk == null || chunk.isEmpty())
                continue;
            sample(nms, chunk, pos, subpos, x, z + dz, minHeight, sample);
            if(dz == 0)
                bytes[index] = color(sample, height, x, z);
            else
                height = sample.height;
        }
    }

    @Override
    public WorldMapCache<?> getWorldMapCache() {
        return cache;
    }
}
