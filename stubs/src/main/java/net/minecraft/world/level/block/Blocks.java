// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MaterialMapColor;

public class Blocks {
    /** AIR */
    public static final Block a = new Block(MaterialMapColor.b, false);
    /** STONE */
    public static final Block b = new Block(MaterialMapColor.m, true);
    /** GRASS_BLOCK */
    public static final Block i = new Block(MaterialMapColor.a[1], true);
    /** DIRT */
    public static final Block j = new Block(MaterialMapColor.l, true);
    /** BEDROCK */
    public static final Block z = new Block(MaterialMapColor.m, true);
}
