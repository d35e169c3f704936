// Stand-in for the ModelEngine plug-in (com.ticxo.modelengine), written from DalsalioHUD's calls.
package com.ticxo.modelengine.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.ticxo.modelengine.api.generator.ModelGenerator;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in: generates its pack at the end of the start; models attached to entities; {@code meg model|unmodel <entity id|name> <model> | list}. */
public final class ModelEngine extends JavaPlugin {
    private static ModelEngine instance;
    private final Map<UUID, Map<String, ActiveModel>> modeled = new LinkedHashMap<>();
    private final ModelGenerator generator = new ModelGenerator();

    public static ModelEngine instance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        Bukkit.getScheduler().runTask(this, () -> {
            try {
                generator.generate(getDataFolder());
            } catch (java.io.IOException e) {
                getLogger().warning("Model generation failed: " + e.getMessage());
            }
        });
        getCommand("meg").setExecutor((sender, command, label, args) -> {
            if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
                modeled.keySet().removeIf(id -> entity(id) == null);
                modeled.forEach((id, models) -> sender.sendMessage("entity " + entity(id).getEntityId() + ": " + models.keySet()));
                return true;
            }
            if (args.length < 3 || !args[0].matches("(?i)model|unmodel")) return false;
            Entity entity = ((CraftServer) Bukkit.getServer()).findEntity(args[1]);
            if (entity == null) {
                sender.sendMessage("No entity " + args[1]);
                return true;
            }
            Map<String, ActiveModel> models = modeled.computeIfAbsent(entity.getUniqueId(), id -> new LinkedHashMap<>());
            // Each attached model is an empty ActiveModel that only records the given name under
            // this entity. ModelEngine's active models carry a blueprint and bones and are
            // rendered, and this stub keeps none of that.
            if (args[0].equalsIgnoreCase("model")) models.put(args[2], new ActiveModel() { });
            else models.remove(args[2]);
            if (models.isEmpty()) modeled.remove(entity.getUniqueId());
            sender.sendMessage("entity " + entity.getEntityId() + " models: " + models.keySet());
            return true;
        });
    }

    public ModelGenerator getModelGenerator() {
        return generator;
    }

    public ModeledEntity getModeledEntity(UUID uuid) {
        Map<String, ActiveModel> models = modeled.get(uuid);
        return models == null || entity(uuid) == null ? null : () -> java.util.Collections.unmodifiableMap(models);
    }

    private Entity entity(UUID id) {
        return ((CraftServer) Bukkit.getServer()).getCraftWorlds().stream().flatMap(world -> world.getEntityList().stream())
                .filter(entity -> entity.getUniqueId().equals(id) && entity.isValid()).findFirst().orElse(null);
    }
}
