// Stand-in for the MythicDungeons API (net.playavalon.mythicdungeons), written from DalsalioHUD's calls.
package net.playavalon.mythicdungeons.api.party;

import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public interface IDungeonParty {
    void addPlayer(Player player);

    void removePlayer(Player player);

    List<Player> getPlayers();

    OfflinePlayer getLeader();

    default boolean hasPlayer(Player player) {
        return getPlayers().contains(player);
    }
}
