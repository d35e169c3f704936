/*
 * Resolves to the spawn point of a named world, or, when no name is given, of the first loaded
 * normal-environment world, falling back to the player's current world.
 */
package sk.dalsalio.gps.nav.target;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public record WorldSpawnTarget(String displayName, String worldName) implements TargetLocator {
    @Override
    public String id() {
        // A null world name gives the id "world-spawn:default".
        return "world-spawn:" + (worldName == null ? "default" : worldName);
    }

    @Override
    public Location resolve(Player player) {
        World target;

        if (worldName == null) {
            target = Bukkit.getWorlds().stream()
                    .filter(w -> w.getEnvironment() == World.Environment.NORMAL)
                    .findFirst()
                    .orElse(player.getWorld());
        } else {
            target = Bukkit.getWorld(worldName);
        }

        // Only a named lookup can be null here, when no loaded world has that name.
        if (target == null) {
            return null;
        }
        return target.getSpawnLocation();
    }
}
