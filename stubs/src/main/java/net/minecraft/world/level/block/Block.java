// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MaterialMapColor;

public class Block {
    private final IBlockData blockData;

    public Block(MaterialMapColor mapColor, boolean solid) {
        this.blockData = new IBlockData(this, mapColor, solid, new Fluid(null));
    }

    public IBlockData getBlockData() {
        return blockData;
    }
}
