// Stand-in for the Citizens API (net.citizensnpcs.api), written from DalsalioHUD's calls.
package net.citizensnpcs.api.npc;

import org.bukkit.entity.Entity;

public interface NPCRegistry {
    NPC getById(int id);

    NPC getNPC(Entity entity);
}
