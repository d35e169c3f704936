// Stand-in for the MythicDungeons API (net.playavalon.mythicdungeons), written from DalsalioHUD's calls.
package net.playavalon.mythicdungeons;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.playavalon.mythicdungeons.api.party.IDungeonParty;
import net.playavalon.mythicdungeons.managers.PartyProviderManager;
import net.playavalon.mythicdungeons.player.MythicPlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: General.PartyPlugin from plugins/MythicDungeons/config.yml (default "Default"), each player's dungeon
 * party, dungeons as folders plugins/MythicDungeons/maps/&lt;name&gt;; {@code md play <dungeon> | list | leave}.
 */
public class MythicDungeons extends JavaPlugin {
    private static MythicDungeons plugin;
    private final Map<UUID, IDungeonParty> parties = new HashMap<>();
    private final Map<UUID, String> inDungeon = new HashMap<>();

    public MythicDungeons() {
        plugin = this;
    }

    public static MythicDungeons inst() {
        return plugin;
    }

    @Override
    public void onEnable() {
        getCommand("md").setExecutor((sender, command, label, args) -> {
            String[] maps = new File(getDataFolder(), "maps").list((dir, name) -> new File(dir, name).isDirectory());
            List<String> dungeons = maps == null ? List.of() : Arrays.stream(maps).sorted().toList();
            if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
                sender.sendMessage("Dungeons: " + String.join(", ", dungeons));
                return true;
            }
            if (!(sender instanceof Player player)) {
                sender.sendMessage("Only players can play dungeons");
                return true;
            }
            if (args.length == 1 && args[0].equalsIgnoreCase("leave")) {
                String left = inDungeon.remove(player.getUniqueId());
                player.sendMessage(left == null ? "You are not in a dungeon" : "You left the dungeon " + left);
                return true;
            }
            if (args.length != 2 || !args[0].equalsIgnoreCase("play")) return false;
            if (!dungeons.contains(args[1])) {
                player.sendMessage("Dungeon " + args[1] + " does not exist");
                return true;
            }
            IDungeonParty party = getMythicPlayer(player).getDungeonParty();
            if (party != null && !player.getUniqueId().equals(party.getLeader().getUniqueId())) {
                player.sendMessage("Only the party leader can start a dungeon");
                return true;
            }
            List<Player> group = party == null ? List.of(player) : party.getPlayers();
            // Starting a dungeon here only records the dungeon name for each member in memory and
            // sends a message; unlike the MythicDungeons plug-in, no dungeon instance is created
            // and no one is teleported.
            for (Player member : group) {
                inDungeon.put(member.getUniqueId(), args[1]);
                member.sendMessage("Entering the dungeon " + args[1]);
            }
            getLogger().info(player.getName() + " started the dungeon " + args[1] + " with "
                    + group.stream().map(Player::getName).toList());
            return true;
        });
    }

    /** The party plug-in MythicDungeons uses (config General.PartyPlugin). */
    public String getPartyPluginName() {
        return getConfig().getString("General.PartyPlugin", "Default");
    }

    public PartyProviderManager getProviderManager() {
        return player -> parties.remove(player.getUniqueId());
    }

    public MythicPlayer getMythicPlayer(Player player) {
        UUID id = player.getUniqueId();
        return new MythicPlayer() {
            @Override
            public void setDungeonParty(IDungeonParty party) {
                if (party == null) parties.remove(id);
                else parties.put(id, party);
            }

            @Override
            public IDungeonParty getDungeonParty() {
                return parties.get(id);
            }
        };
    }
}
