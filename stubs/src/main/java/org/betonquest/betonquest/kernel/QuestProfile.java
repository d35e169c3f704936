// Stand-in for BetonQuest (its player profiles), written from DalsalioHUD's calls.
package org.betonquest.betonquest.kernel;

import java.util.Optional;
import java.util.UUID;

import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A player's (only) profile; online while the player is. Equal by player UUID. */
final class QuestProfile implements OnlineProfile {
    private final UUID player;

    QuestProfile(UUID player) {
        this.player = player;
    }

    @Override
    public UUID getPlayerUUID() {
        return player;
    }

    @Override
    public UUID getProfileUUID() {
        return player;
    }

    @Override
    public Player getPlayer() {
        return Bukkit.getPlayer(player);
    }

    @Override
    public Optional<OnlineProfile> getOnlineProfile() {
        Player online = getPlayer();
        return online != null && online.isOnline() ? Optional.of(this) : Optional.empty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof QuestProfile profile && profile.player.equals(player);
    }

    @Override
    public int hashCode() {
        return player.hashCode();
    }

    @Override
    public String toString() {
        Player online = getPlayer();
        return online != null ? online.getName() : player.toString();
    }
}
