/*
 * Tracks another player by UUID and returns their live location each time it is resolved.
 */
package sk.dalsalio.gps.nav.target;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class PlayerTarget implements TargetLocator {

    private final UUID targetId;
    private final String targetName;

    public PlayerTarget(UUID targetId, String targetName) {
        this.targetId = targetId;
        this.targetName = targetName;
    }

    @Override
    public String id() {
        // Keyed by UUID, so the id stays the same even if the target changes name.
        return "player:" + this.targetId;
    }

    @Override
    public String displayName() {
        return this.targetName;
    }

    @Override
    public @Nullable Location resolve(Player player) {
        Player target = Bukkit.getPlayer(this.targetId);
        // An offline or unknown target gives null; no world or range check is applied.
        if (target != null && target.isOnline()) {
            return target.getLocation();
        }
        return null;
    }
}
