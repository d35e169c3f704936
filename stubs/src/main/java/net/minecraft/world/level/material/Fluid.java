// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.IBlockData;

/** A fluid state; {@code blockData} is the block it places (null for no fluid). */
public class Fluid {
    private final IBlockData blockData;

    public Fluid(IBlockData blockData) {
        this.blockData = blockData;
    }

    public boolean isEmpty() {
        return blockData == null;
    }

    public IBlockData getBlockData() {
        return blockData == null ? Blocks.a.getBlockData() : blockData;
    }
}
