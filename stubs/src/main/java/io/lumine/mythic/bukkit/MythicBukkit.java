// Stand-in for the MythicMobs API (io.lumine.mythic), written from DalsalioHUD's calls.
package io.lumine.mythic.bukkit;

import java.io.File;
import java.util.Locale;

import io.lumine.mythic.core.mobs.ActiveMob;
import io.lumine.mythic.core.mobs.MobExecutor;
import io.lumine.mythic.core.mobs.MobType;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in: mob types from plugins/MythicMobs/Mobs/*.yml; {@code mm spawn <type> [x y z] | mobs | active}. */
public class MythicBukkit extends JavaPlugin {
    private static MythicBukkit plugin;
    private MobExecutor mobs;

    public MythicBukkit() {
        plugin = this;
    }

    public static MythicBukkit inst() {
        return plugin;
    }

    @Override
    public void onEnable() {
        mobs = new MobExecutor(new File(getDataFolder(), "Mobs"));
        getLogger().info("Loaded " + mobs.getMobTypes().size() + " mob types");
        getCommand("mythicmobs").setExecutor((sender, command, label, args) -> {
            if (args.length == 0) return false;
            // The subcommands sit directly under the command here (mobs lists the types, spawn
            // takes a type and optional x y z), unlike MythicMobs, where listing and spawning mobs
            // are subcommands of /mm mobs.
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "mobs" -> sender.sendMessage("Mob types: " + String.join(", ",
                        mobs.getMobTypes().stream().map(MobType::getInternalName).toList()));
                case "active" -> {
                    for (ActiveMob mob : mobs.getActiveMobs()) {
                        Entity entity = mob.getEntity().getBukkitEntity();
                        sender.sendMessage(mob.getType().getInternalName() + " entity " + entity.getEntityId() + " "
                                + entity.getUniqueId());
                    }
                }
                case "spawn" -> {
                    if (args.length < 2) return false;
                    Location at = sender instanceof Player player ? player.getLocation()
                            : getServer().getWorlds().get(0).getSpawnLocation();
                    if (args.length >= 5) at = new Location(at.getWorld(), Double.parseDouble(args[2]),
                            Double.parseDouble(args[3]), Double.parseDouble(args[4]));
                    ActiveMob mob = mobs.spawnMob(args[1], at);
                    sender.sendMessage(mob == null ? "Unknown mob type " + args[1] : "Spawned " + args[1] + " as entity "
                            + mob.getEntity().getBukkitEntity().getEntityId());
                }
                default -> {
                    return false;
                }
            }
            return true;
        });
    }

    @Override
    public void onDisable() {
        mobs.despawnAll();
    }

    public MobExecutor getMobManager() {
        return mobs;
    }
}
