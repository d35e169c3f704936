// Stand-in for the Paper server API (org.bukkit.entity), written from DalsalioHUD's calls.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    @Deprecated
    void kickPlayer(String message);

    void kick(Component message);

    boolean performCommand(String command);

    void saveData();

    void setCompassTarget(Location loc);

    Location getCompassTarget();

    void updateInventory();

    void giveExp(int amount);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    boolean canSee(Player player);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);

    PlayerResourcePackStatusEvent.Status getResourcePackStatus();

    void setResourcePack(String url, byte[] hash);

    void setResourcePack(String url, byte[] hash, Component prompt, boolean force);

    PlayerProfile getPlayerProfile();
}
