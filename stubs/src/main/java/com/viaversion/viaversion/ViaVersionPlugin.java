// Stand-in for the ViaVersion plug-in (com.viaversion.viaversion), written from DalsalioHUD's calls
// (hud/compat/ClientProfiles, minimap/listener/VersionedResourcePackDispatcher).
package com.viaversion.viaversion;

import java.util.UUID;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.ViaAPI;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in and its API: a player's protocol is the one its client joined with ({@code join <p> protocol=<n>}). */
public final class ViaVersionPlugin extends JavaPlugin implements ViaAPI {
    @Override
    public void onEnable() {
        Via.init(this);
    }

    @Override
    public void onDisable() {
        Via.init(null);
    }

    @Override
    public int getPlayerVersion(UUID player) {
        return Bukkit.getPlayer(player) instanceof CraftPlayer online ? online.protocol() : -1;
    }
}
