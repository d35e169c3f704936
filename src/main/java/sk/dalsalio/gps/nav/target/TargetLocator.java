/*
 * Contract for navigation targets: stable id, display name, and a per-player location that may be
 * null.
 */
package sk.dalsalio.gps.nav.target;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public interface TargetLocator {

    String id();

    String displayName();

    @Nullable
    Location resolve(Player player);
}
