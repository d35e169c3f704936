// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.levelgen.HeightMap;

public abstract class Chunk {
    /** The height of the given map at block coordinates x/z (world coordinates; only the low 4 bits matter). */
    public abstract int getHighestBlock(HeightMap.Type type, int x, int z);

    public abstract IBlockData getType(BlockPosition position);

    /** True for the placeholder of a chunk that has no data. */
    public boolean isEmpty() {
        return false;
    }
}
