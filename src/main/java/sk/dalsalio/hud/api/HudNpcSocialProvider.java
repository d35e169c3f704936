package sk.dalsalio.hud.api;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Social actions the HUD can offer for NPC party members. */
public interface HudNpcSocialProvider {
    /** Targets available to the given player. */
    Collection<Player> targets(Player player);

    /** Sends a friend request from the player to the target. */
    void requestFriend(Player player, UUID targetId);

    /** Sends a trade request from the player to the target. */
    void requestTrade(Player player, UUID targetId);
}
