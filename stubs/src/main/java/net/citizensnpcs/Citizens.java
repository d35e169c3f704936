// Stand-in for the Citizens plug-in (net.citizensnpcs), written from DalsalioHUD's calls.
package net.citizensnpcs;

import java.io.File;
import java.util.Locale;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.CitizensPlugin;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.npc.CitizensNPC;
import net.citizensnpcs.npc.CitizensNPCRegistry;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in: sets the {@link CitizensAPI} implementation; {@code npc create|list|tp|spawn|despawn|remove}. */
public final class Citizens extends JavaPlugin implements CitizensPlugin {
    private static Citizens plugin;
    private CitizensNPCRegistry registry;

    public static Citizens plugin() {
        return plugin;
    }

    @Override
    public void onEnable() {
        plugin = this;
        getDataFolder().mkdirs();
        registry = new CitizensNPCRegistry(new File(getDataFolder(), "saves.yml"));
        CitizensAPI.setImplementation(this);
        getCommand("npc").setExecutor((sender, command, label, args) -> npc(sender, args));
    }

    @Override
    public void onDisable() {
        registry.save();
        registry.despawnAll();
        CitizensAPI.setImplementation(null);
    }

    @Override
    public CitizensNPCRegistry getNPCRegistry() {
        return registry;
    }

    private boolean npc(CommandSender sender, String[] args) {
        if (args.length == 0) return false;
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "list" -> {
                for (NPC npc : registry.sorted()) {
                    Location at = npc.getStoredLocation();
                    sender.sendMessage("#" + npc.getId() + " " + npc.getName() + (npc.isSpawned()
                            ? " spawned as entity " + npc.getEntity().getEntityId() : " despawned")
                            + (at == null ? "" : String.format(Locale.ROOT, " at %.1f %.1f %.1f %s", at.getX(), at.getY(),
                            at.getZ(), at.getWorld().getName())));
                }
                return true;
            }
            case "create" -> {
                if (args.length < 5) return false;
                // Without a sixth argument the NPC is a villager, unlike Citizens, whose NPCs
                // default to the player type; the name, coordinates and type come as fixed
                // positions here rather than as flags.
                EntityType type = EntityType.valueOf(args.length > 5 ? args[5].toUpperCase(Locale.ROOT) : "VILLAGER");
                CitizensNPC npc = registry.createNPC(type, args[1]);
                npc.spawn(location(sender, args, 2));
                registry.save();
                sender.sendMessage("Created NPC #" + npc.getId() + " " + npc.getName() + " (entity "
                        + npc.getEntity().getEntityId() + ")");
                return true;
            }
            default -> {
                // Each of these subcommands takes the NPC id as its first argument, unlike
                // Citizens, whose commands act on the NPC the sender has selected.
                if (args.length < 2 || !(registry.getById(Integer.parseInt(args[1])) instanceof CitizensNPC npc)) {
                    sender.sendMessage("No NPC with id " + (args.length < 2 ? "?" : args[1]));
                    return true;
                }
                switch (args[0].toLowerCase(Locale.ROOT)) {
                    // Here tp moves the NPC to the given coordinates, unlike Citizens, whose /npc
                    // tp teleports the sender to the NPC.
                    case "tp" -> npc.spawn(location(sender, args, 2));
                    case "spawn" -> npc.spawn(npc.getStoredLocation());
                    case "despawn" -> npc.despawn();
                    case "remove" -> registry.deregister(npc);
                    default -> { return false; }
                }
                registry.save();
                sender.sendMessage("NPC #" + npc.getId() + " " + args[0].toLowerCase(Locale.ROOT) + ": "
                        + (npc.isSpawned() ? "spawned" : "not spawned"));
                return true;
            }
        }
    }

    private Location location(CommandSender sender, String[] args, int from) {
        var world = sender instanceof Player player ? player.getWorld() : getServer().getWorlds().get(0);
        return new Location(world, Double.parseDouble(args[from]), Double.parseDouble(args[from + 1]),
                Double.parseDouble(args[from + 2]));
    }
}
