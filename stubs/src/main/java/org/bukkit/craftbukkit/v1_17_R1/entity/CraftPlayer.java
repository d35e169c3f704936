// Stand-in for CraftBukkit internals (org.bukkit.craftbukkit.v1_17_R1), written from DalsalioHUD's calls.
package org.bukkit.craftbukkit.v1_17_R1.entity;

import net.minecraft.server.level.EntityPlayer;

import org.bukkit.entity.Player;

public abstract class CraftPlayer extends CraftLivingEntity implements Player {
    protected CraftPlayer(EntityPlayer entity) {
        super(entity);
    }

    @Override
    public EntityPlayer getHandle() {
        return (EntityPlayer) entity;
    }
}
