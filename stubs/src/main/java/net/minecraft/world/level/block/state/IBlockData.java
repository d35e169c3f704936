// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPosition;
import net.minecraft.core.EnumDirection;
import net.minecraft.world.level.IBlockAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MaterialMapColor;

/** A block state: its block, map color, whether its faces are sturdy, and the fluid it holds. */
public class IBlockData {
    private final Block block;
    private final MaterialMapColor mapColor;
    private final boolean sturdy;
    private final Fluid fluid;

    public IBlockData(Block block, MaterialMapColor mapColor, boolean sturdy, Fluid fluid) {
        this.block = block;
        this.mapColor = mapColor;
        this.sturdy = sturdy;
        this.fluid = fluid;
    }

    public Block getBlock() {
        return block;
    }

    /** getMapColor */
    public MaterialMapColor d(IBlockAccess world, BlockPosition position) {
        return mapColor;
    }

    /** isFaceSturdy */
    public boolean d(IBlockAccess world, BlockPosition position, EnumDirection direction) {
        // Ignores the direction, unlike Minecraft, where a slab's faces differ.
        return sturdy;
    }

    public Fluid getFluid() {
        return fluid;
    }
}
