// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.util;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.bukkit.Material;

public final class CraftMagicNumbers {
    private CraftMagicNumbers() {}

    /** The server block of a material, or null when the material is no block of the stand-in world. */
    public static Block getBlock(Material material) {
        return switch (material) {
            case AIR -> Blocks.a;
            case STONE -> Blocks.b;
            case GRASS_BLOCK -> Blocks.i;
            default -> null;
        };
    }
}
