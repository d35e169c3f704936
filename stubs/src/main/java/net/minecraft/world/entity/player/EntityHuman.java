// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.inventory.Container;

public abstract class EntityHuman extends EntityLiving {
    /** The open container (containerMenu). */
    public Container bV;
}
