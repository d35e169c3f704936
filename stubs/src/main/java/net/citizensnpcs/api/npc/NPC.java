// Stand-in for the Citizens API (net.citizensnpcs.api), written from DalsalioHUD's calls.
package net.citizensnpcs.api.npc;

import java.util.UUID;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface NPC {
    int getId();

    String getName();

    UUID getUniqueId();

    boolean isSpawned();

    Entity getEntity();

    Location getStoredLocation();

    <T extends Trait> T getTraitNullable(Class<T> trait);
}
