// Stand-in for the Citizens plug-in (its NPC registry), written from DalsalioHUD's calls.
package net.citizensnpcs.npc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** NPCs by id, kept in plugins/Citizens/saves.yml (name, type, uuid, location, spawned). */
public final class CitizensNPCRegistry implements NPCRegistry {
    private final Map<Integer, CitizensNPC> npcs = new TreeMap<>();
    private final File file;

    public CitizensNPCRegistry(File file) {
        this.file = file;
        ConfigurationSection saved = YamlConfiguration.loadConfiguration(file).getConfigurationSection("npc");
        if (saved == null) return;
        for (String key : saved.getKeys(false)) {
            ConfigurationSection npc = saved.getConfigurationSection(key);
            World world = Bukkit.getWorld(npc.getString("location.world", "world"));
            Location at = world == null ? null : new Location(world, npc.getDouble("location.x"),
                    npc.getDouble("location.y"), npc.getDouble("location.z"));
            CitizensNPC created = new CitizensNPC(Integer.parseInt(key), UUID.fromString(npc.getString("uuid")),
                    npc.getString("name"), EntityType.valueOf(npc.getString("type", "VILLAGER")), at);
            npcs.put(created.getId(), created);
            if (npc.getBoolean("spawned", true)) created.spawn(at);
        }
    }

    public CitizensNPC createNPC(EntityType type, String name) {
        int id = npcs.isEmpty() ? 0 : ((TreeMap<Integer, CitizensNPC>) npcs).lastKey() + 1;
        CitizensNPC npc = new CitizensNPC(id, UUID.randomUUID(), name, type, null);
        npcs.put(id, npc);
        return npc;
    }

    public void deregister(CitizensNPC npc) {
        npc.despawn();
        npcs.remove(npc.getId());
        save();
    }

    @Override
    public NPC getById(int id) {
        return npcs.get(id);
    }

    @Override
    public NPC getNPC(Entity entity) {
        for (CitizensNPC npc : npcs.values()) {
            if (entity != null && npc.isSpawned() && npc.getEntity().equals(entity)) return npc;
        }
        return null;
    }

    public Iterable<NPC> sorted() {
        return new ArrayList<>(npcs.values());
    }

    public void save() {
        YamlConfiguration out = new YamlConfiguration();
        for (CitizensNPC npc : npcs.values()) {
            String path = "npc." + npc.getId() + ".";
            Location at = npc.getStoredLocation();
            out.set(path + "name", npc.getName());
            out.set(path + "uuid", npc.getUniqueId().toString());
            out.set(path + "type", npc.getEntityType().name());
            out.set(path + "spawned", npc.isSpawned());
            if (at != null) {
                out.set(path + "location.world", at.getWorld().getName());
                out.set(path + "location.x", at.getX());
                out.set(path + "location.y", at.getY());
                out.set(path + "location.z", at.getZ());
            }
        }
        try {
            out.save(file);
        } catch (IOException e) {
            net.citizensnpcs.Citizens.plugin().getLogger().warning("Cannot save " + file + ": " + e.getMessage());
        }
    }

    public void despawnAll() {
        npcs.values().forEach(CitizensNPC::despawn);
    }

    List<CitizensNPC> all() {
        return List.copyOf(npcs.values());
    }
}
