// Stand-in for CraftBukkit internals (org.bukkit.craftbukkit.v1_17_R1), written from DalsalioHUD's calls.
package org.bukkit.craftbukkit.v1_17_R1.entity;

import net.minecraft.world.entity.EntityLiving;

import org.bukkit.entity.LivingEntity;

public abstract class CraftLivingEntity extends CraftEntity implements LivingEntity {
    protected CraftLivingEntity(EntityLiving entity) {
        super(entity);
    }

    @Override
    public EntityLiving getHandle() {
        return (EntityLiving) entity;
    }
}
