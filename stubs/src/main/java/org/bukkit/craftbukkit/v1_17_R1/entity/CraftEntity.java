// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_17_R1.CraftPermissible;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

/** Bukkit view of a server entity: position, name, tags, metadata, persistent data and permissions. */
public abstract class CraftEntity implements Entity {
    protected final CraftServer server;
    protected net.minecraft.world.entity.Entity entity;
    private final int id;
    private final UUID uuid;
    private final EntityType type;
    private final Set<String> tags = ConcurrentHashMap.newKeySet();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final CraftPersistentDataContainer data = new CraftPersistentDataContainer();
    protected final CraftPermissible permissible;
    private volatile Location location;
    private volatile Component customName;
    private volatile boolean dead;
    private volatile int fireTicks;
    private volatile float fallDistance;

    protected CraftEntity(CraftServer server, net.minecraft.world.entity.Entity entity, EntityType type, UUID uuid,
            Location location) {
        this.server = server;
        this.entity = entity;
        this.type = type;
        this.uuid = uuid;
        this.location = location.clone();
        this.id = server.nextEntityId();
        this.permissible = new CraftPermissible(server, this::isOp);
        entity.bukkitEntity = this;
    }

    public net.minecraft.world.entity.Entity getHandle() {
        return entity;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** Moves the entity without events (the server's own moves and teleports call this). */
    public void setLocation(Location to) {
        CraftWorld from = (CraftWorld) location.getWorld();
        location = to.clone();
        if (from != to.getWorld() && !dead) {
            from.removeEntity(this);
            ((CraftWorld) to.getWorld()).addEntity(this);
        }
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** Teleports: the base entity just moves; players raise PlayerTeleportEvent. */
    public boolean teleport(Location to) {
        if (dead) {
            return false;
        }
        setLocation(to);
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location loc) {
        // The future is already done when it is returned, because the move happens at once;
        // Paper's own version can finish later, after it loads the target chunks.
        return CompletableFuture.completedFuture(teleport(loc));
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> found = new ArrayList<>(((CraftWorld) getWorld()).getNearbyEntities(location, x, y, z));
        found.remove(this);
        return found;
    }

    @Override
    public int getEntityId() {
        return id;
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    @Override
    public boolean isFrozen() {
        // This is always false in this stub, unlike CraftBukkit, which reports true once the
        // entity has built up the full freezing ticks from powder snow.
        return false;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead && ((CraftWorld) getWorld()).getEntityList().contains(this);
    }

    /** Removes the entity from its world. */
    public void remove() {
        dead = true;
        ((CraftWorld) getWorld()).removeEntity(this);
    }

    protected void setDead(boolean dead) {
        this.dead = dead;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    /** One server tick of the entity. */
    public void tick() {
        if (fireTicks > 0) {
            fireTicks--;
        }
    }

    @Override
    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        customName = name;
    }

    @Override
    public String getCustomName() {
        return customName == null ? null : LegacyComponentSerializer.legacySection().serialize(customName);
    }

    @Override
    public String getName() {
        if (customName != null) {
            return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText()
                    .serialize(customName);
        }
        // Without a custom name this stub builds the name from the type constant, so ARMOR_STAND
        // becomes "armor stand" and then "Armor stand"; CraftBukkit instead takes the name of the
        // server entity.
        String name = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        values.removeIf(existing -> existing.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        List<MetadataValue> values = metadata.get(key);
        return values == null ? List.of() : List.copyOf(values);
    }

    @Override
    public boolean hasMetadata(String key) {
        List<MetadataValue> values = metadata.get(key);
        return values != null && !values.isEmpty();
    }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) {
            values.removeIf(value -> value.getOwningPlugin() == owningPlugin);
            if (values.isEmpty()) {
                metadata.remove(key);
            }
        }
    }

    /** Drops the metadata of a disabled plug-in. */
    public void removeMetadata(Plugin plugin) {
        metadata.values().forEach(values -> values.removeIf(value -> value.getOwningPlugin() == plugin));
        metadata.values().removeIf(List::isEmpty);
        permissible.removeAttachments(plugin);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return permissible.isPermissionSet(name);
    }

    @Override
    public boolean hasPermission(String name) {
        return permissible.hasPermission(name);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        return permissible.addAttachment(plugin, name, value);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        permissible.removeAttachment(attachment);
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CraftEntity other && other.id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", name=" + getName() + '}';
    }
}
