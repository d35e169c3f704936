// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;

/** A block of a world's generated flat terrain. */
public final class CraftBlock implements Block {
    private final CraftWorld world;
    private final int x;
    private final int y;
    private final int z;

    public CraftBlock(CraftWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    /**
     * Here the type depends only on y through the flat-terrain table, unlike CraftBukkit, which
     * reads the block stored in the world.
     */
    @Override
    public Material getType() {
        return CraftWorld.materialAt(y);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CraftBlock other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return ((y * 31 + z) * 31 + x) * 31 + world.hashCode();
    }

    @Override
    public String toString() {
        return "CraftBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + '}';
    }
}
