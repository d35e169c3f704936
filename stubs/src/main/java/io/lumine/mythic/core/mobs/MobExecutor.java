// Stand-in for the MythicMobs plug-in (its mob manager), written from DalsalioHUD's calls.
package io.lumine.mythic.core.mobs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.mobs.MobManager;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftLivingEntity;
import org.bukkit.entity.EntityType;

/** Mob types read from plugins/MythicMobs/Mobs/*.yml and the mobs spawned from them while their entity lives. */
public final class MobExecutor implements MobManager {
    private final Map<String, MobType> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<UUID, ActiveMob> active = new LinkedHashMap<>();

    public MobExecutor(File mobsFolder) {
        File[] files = mobsFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return;
        for (File file : files) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            for (String name : yaml.getKeys(false)) {
                if (yaml.isConfigurationSection(name)) types.put(name, new MobType(name, yaml.getConfigurationSection(name)));
            }
        }
    }

    public Collection<MobType> getMobTypes() {
        return types.values();
    }

    public Optional<MobType> getMythicMob(String name) {
        return Optional.ofNullable(types.get(name));
    }

    /** Spawns the type's entity (Type, default ZOMBIE) named by its Display text. */
    public ActiveMob spawnMob(String name, Location at) {
        MobType type = types.get(name);
        if (type == null) return null;
        EntityType entityType = EntityType.valueOf(type.getConfig().getString("Type", "ZOMBIE").toUpperCase(Locale.ROOT));
        CraftLivingEntity entity = ((CraftServer) Bukkit.getServer()).spawn(entityType, at);
        String display = type.getConfig().getString("Display", null);
        if (display != null) entity.customName(LegacyComponentSerializer.legacyAmpersand().deserialize(display));
        ActiveMob mob = new ActiveMob(type, new AbstractEntity(entity));
        active.put(entity.getUniqueId(), mob);
        return mob;
    }

    @Override
    public Optional<ActiveMob> getActiveMob(UUID uuid) {
        getActiveMobs();
        return Optional.ofNullable(active.get(uuid));
    }

    public Collection<ActiveMob> getActiveMobs() {
        active.values().removeIf(mob -> !mob.getEntity().getBukkitEntity().isValid());
        return new ArrayList<>(active.values());
    }

    public void despawnAll() {
        getActiveMobs().forEach(mob -> ((CraftLivingEntity) mob.getEntity().getBukkitEntity()).remove());
        active.clear();
    }
}
