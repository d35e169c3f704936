// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.IChunkProvider;
import net.minecraft.world.level.dimension.DimensionManager;

/** A server level; terrain comes from the chunks of its chunk provider. */
public abstract class World implements IBlockAccess {
    private final DimensionManager dimensionManager;

    protected World(DimensionManager dimensionManager) {
        this.dimensionManager = dimensionManager;
    }

    public DimensionManager getDimensionManager() {
        return dimensionManager;
    }

    public abstract IChunkProvider getChunkProvider();
}
