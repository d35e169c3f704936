// Stand-in for the MythicDungeons API (net.playavalon.mythicdungeons), written from DalsalioHUD's calls.
package net.playavalon.mythicdungeons.managers;

import org.bukkit.entity.Player;

public interface PartyProviderManager {
    void remove(Player player);
}
