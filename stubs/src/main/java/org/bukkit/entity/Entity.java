// Stand-in for the Paper server API (org.bukkit.entity), written from DalsalioHUD's calls.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends Metadatable, CommandSender, Nameable, PersistentDataHolder {
    Location getLocation();

    World getWorld();

    CompletableFuture<Boolean> teleportAsync(Location loc);

    List<Entity> getNearbyEntities(double x, double y, double z);

    int getEntityId();

    int getFireTicks();

    boolean isFrozen();

    boolean isDead();

    boolean isValid();

    Server getServer();

    void setFallDistance(float distance);

    UUID getUniqueId();

    EntityType getType();

    Set<String> getScoreboardTags();
}
