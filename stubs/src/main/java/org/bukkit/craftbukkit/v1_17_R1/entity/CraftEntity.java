// Stand-in for CraftBukkit internals (org.bukkit.craftbukkit.v1_17_R1), written from DalsalioHUD's calls.
package org.bukkit.craftbukkit.v1_17_R1.entity;

/** Bukkit view of a server entity; the Bukkit API members are left to the server that subclasses it. */
public abstract class CraftEntity implements org.bukkit.entity.Entity {
    protected net.minecraft.world.entity.Entity entity;

    protected CraftEntity(net.minecraft.world.entity.Entity entity) {
        this.entity = entity;
        entity.bukkitEntity = this;
    }

    public net.minecraft.world.entity.Entity getHandle() {
        return entity;
    }
}
