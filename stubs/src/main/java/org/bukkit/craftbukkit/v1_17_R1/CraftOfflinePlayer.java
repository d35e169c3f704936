// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player known by name and id (offline mode ids), online or not. */
public final class CraftOfflinePlayer implements OfflinePlayer {
    private final CraftServer server;
    private final UUID id;
    private final String name;

    CraftOfflinePlayer(CraftServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override
    public boolean hasPlayedBefore() {
        // Counts only players who joined since this server started, kept in memory; Paper also
        // counts players whose saved data is on disk.
        return server.hasPlayedBefore(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer other && id.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "CraftOfflinePlayer[UUID=" + id + ", name=" + name + "]";
    }
}
