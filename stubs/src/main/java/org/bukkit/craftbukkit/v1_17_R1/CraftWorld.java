// Stand-in for CraftBukkit internals (org.bukkit.craftbukkit.v1_17_R1), written from DalsalioHUD's calls.
package org.bukkit.craftbukkit.v1_17_R1;

import net.minecraft.server.level.WorldServer;

import org.bukkit.World;

public abstract class CraftWorld implements World {
    private final WorldServer world;

    protected CraftWorld(WorldServer world) {
        this.world = world;
    }

    public WorldServer getHandle() {
        return world;
    }
}
