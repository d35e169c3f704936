/*
 * A target fixed at one place. Its id encodes the world and block coordinates, and each resolve
 * hands out a copy, so callers cannot move the stored location.
 */
package sk.dalsalio.gps.nav.target;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public record StaticLocationTarget(String displayName, Location location) implements TargetLocator {
    @Override
    public String id() {
        return "location:" + location.getWorld().getName() + ";" + location.getBlockX() + ";" + location.getBlockY() + ";" + location.getBlockZ();
    }

    @Override
    public Location resolve(Player player) {
        return location.clone();
    }
}
