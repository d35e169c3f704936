// Stand-in for the DalsalioSpells plug-in (its DalsalioSpellsApi service, the resources, class and levels the HUD reads), written from DalsalioHUD's calls.
package sk.dalsalio.spells;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import sk.dalsalio.spells.api.DalsalioSpellsApi;

/** Registers the {@link DalsalioSpellsApi} service; keeps each player's resources and stats in memory. */
public final class DalsalioSpells extends JavaPlugin implements DalsalioSpellsApi {
    private final Map<UUID, Map<String, Double>> resources = new HashMap<>();
    private final Map<UUID, Stats> stats = new HashMap<>();
    private final Map<UUID, Profile> profiles = new HashMap<>();

    /** A player's class, player level and average spell level, set by {@code spells class}. */
    private record Profile(String className, int level, int spellLevel) {
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(DalsalioSpellsApi.class, this, this, ServicePriority.Normal);
        getCommand("spells").setExecutor((sender, command, label, args) -> {
            boolean show = args.length == 2 && args[0].equalsIgnoreCase("show");
            if (!show && (args.length != 5 || !args[0].equalsIgnoreCase("class"))) return false;
            Player player = Bukkit.getPlayerExact(args[1]);
            if (player == null) {
                sender.sendMessage(args[1] + " is not online");
                return true;
            }
            if (!show) {
                profiles.put(player.getUniqueId(), new Profile(args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4])));
                sender.sendMessage(player.getName() + " is a level " + args[3] + " " + args[2] + ", spell level " + args[4]);
                return true;
            }
            sender.sendMessage(player.getName() + ": resources " + new TreeMap<>(resources(player)) + ", " + getStats(player));
            return true;
        });
    }

    /** The resource the player uses, which the HUD reads by reflection: rage when it holds rage and no mana. */
    public String getResourceType(Player player) {
        return getRage(player) > 0 && getMana(player) <= 0 ? "rage" : "mana";
    }

    public double getMana(Player player) {
        return resources(player).getOrDefault("mana", 0.0);
    }

    public double getRage(Player player) {
        return resources(player).getOrDefault("rage", 0.0);
    }

    /** The maxima from the config's resource.&lt;type&gt;.max. */
    public double getManaMax(Player player) {
        return getConfig().getDouble("resource.mana.max", 100.0);
    }

    public double getRageMax(Player player) {
        return getConfig().getDouble("resource.rage.max", 100.0);
    }

    /** Class and levels, which the party friends menu reads by reflection: null until {@code spells class} sets them. */
    public String getPlayerClassName(Player player) {
        Profile profile = profiles.get(player.getUniqueId());
        return profile == null ? null : profile.className();
    }

    public Integer getPlayerLevel(Player player) {
        Profile profile = profiles.get(player.getUniqueId());
        return profile == null ? null : profile.level();
    }

    public Integer getAverageSpellLevel(Player player) {
        Profile profile = profiles.get(player.getUniqueId());
        return profile == null ? null : profile.spellLevel();
    }

    @Override
    public void setResource(Player player, String resource, double amount) {
        resources(player).put(resource, amount);
    }

    @Override
    public void addResource(Player player, String resource, double amount) {
        resources(player).merge(resource, amount, Double::sum);
    }

    @Override
    public Stats getStats(Player player) {
        return stats.getOrDefault(player.getUniqueId(), new Stats(0, 0, 0, 0, 0));
    }

    @Override
    public void setStats(Player player, Stats stats) {
        this.stats.put(player.getUniqueId(), stats);
    }

    private Map<String, Double> resources(Player player) {
        return resources.computeIfAbsent(player.getUniqueId(), id -> new HashMap<>());
    }
}
