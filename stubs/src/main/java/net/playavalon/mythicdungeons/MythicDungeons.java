// Stand-in for the MythicDungeons API (net.playavalon.mythicdungeons), written from DalsalioHUD's calls.
package net.playavalon.mythicdungeons;

import net.playavalon.mythicdungeons.managers.PartyProviderManager;
import net.playavalon.mythicdungeons.player.MythicPlayer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class MythicDungeons extends JavaPlugin {
    private static MythicDungeons plugin;

    public MythicDungeons() {
        plugin = this;
    }

    public static MythicDungeons inst() {
        return plugin;
    }

    public String getPartyPluginName() {
        throw new UnsupportedOperationException("stand-in");
    }

    public PartyProviderManager getProviderManager() {
        throw new UnsupportedOperationException("stand-in");
    }

    public MythicPlayer getMythicPlayer(Player player) {
        throw new UnsupportedOperationException("stand-in");
    }
}
