// Stand-in for the MythicMobs API (io.lumine.mythic), written from DalsalioHUD's calls.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.api.mobs.MobManager;

import org.bukkit.plugin.java.JavaPlugin;

public class MythicBukkit extends JavaPlugin {
    private static MythicBukkit plugin;

    public MythicBukkit() {
        plugin = this;
    }

    public static MythicBukkit inst() {
        return plugin;
    }

    public MobManager getMobManager() {
        throw new UnsupportedOperationException("stand-in");
    }
}
