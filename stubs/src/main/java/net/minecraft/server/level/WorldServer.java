// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.World;
import net.minecraft.world.level.dimension.DimensionManager;

public abstract class WorldServer extends World {
    protected WorldServer(DimensionManager dimensionManager) {
        super(dimensionManager);
    }
}
