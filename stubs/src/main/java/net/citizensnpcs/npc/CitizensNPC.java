// Stand-in for the Citizens plug-in (its NPC), written from DalsalioHUD's calls.
package net.citizensnpcs.npc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.citizensnpcs.Citizens;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.Trait;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.FixedMetadataValue;

/** An NPC: id, name, entity type and stored location; spawned it is a named mob in the world with "NPC" metadata. */
public final class CitizensNPC implements NPC {
    private final int id;
    private final UUID uuid;
    private final String name;
    private final EntityType type;
    private final Map<Class<?>, Trait> traits = new LinkedHashMap<>();
    private Location stored;
    private CraftEntity entity;

    CitizensNPC(int id, UUID uuid, String name, EntityType type, Location stored) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.type = type;
        this.stored = stored;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public EntityType getEntityType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isSpawned() {
        return entity != null && entity.isValid();
    }

    @Override
    public Entity getEntity() {
        return isSpawned() ? entity : null;
    }

    @Override
    public Location getStoredLocation() {
        return isSpawned() ? entity.getLocation() : stored;
    }

    /**
     * Spawning an NPC that is already spawned despawns it and respawns it at the new location;
     * Citizens itself leaves such an NPC where it is and returns false.
     */
    public boolean spawn(Location at) {
        if (at == null || at.getWorld() == null) return false;
        despawn();
        stored = at.clone();
        entity = ((CraftServer) Bukkit.getServer()).spawn(type, at);
        entity.customName(Component.text(name));
        entity.setMetadata("NPC", new FixedMetadataValue(Citizens.plugin(), true));
        return true;
    }

    public void despawn() {
        if (isSpawned()) {
            stored = entity.getLocation();
            entity.remove();
        }
        entity = null;
    }

    public void addTrait(Trait trait) {
        traits.put(trait.getClass(), trait);
    }

    public void removeTrait(Class<? extends Trait> trait) {
        traits.remove(trait);
    }

    @Override
    public <T extends Trait> T getTraitNullable(Class<T> trait) {
        return trait.cast(traits.get(trait));
    }
}
