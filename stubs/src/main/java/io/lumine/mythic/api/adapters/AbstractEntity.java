// Stand-in for the MythicMobs API (io.lumine.mythic), written from DalsalioHUD's calls.
package io.lumine.mythic.api.adapters;

import org.bukkit.entity.Entity;

/** MythicMobs' wrapper of a server entity. */
public class AbstractEntity {
    private final Entity entity;

    public AbstractEntity(Entity entity) {
        this.entity = entity;
    }

    public Entity getBukkitEntity() {
        return entity;
    }
}
