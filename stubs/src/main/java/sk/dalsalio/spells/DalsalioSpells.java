// Stand-in for the DalsalioSpells plug-in (its DalsalioSpellsApi service and the mana the HUD reads), written from DalsalioHUD's calls.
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

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(DalsalioSpellsApi.class, this, this, ServicePriority.Normal);
        getCommand("spells").setExecutor((sender, command, label, args) -> {
            if (args.length != 2 || !args[0].equalsIgnoreCase("show")) return false;
            Player player = Bukkit.getPlayerExact(args[1]);
            if (player == null) {
                sender.sendMessage(args[1] + " is not online");
                return true;
            }
            sender.sendMessage(player.getName() + ": resources " + new TreeMap<>(resources(player)) + ", " + getStats(player));
            return true;
        });
    }

    /** The player's mana, which the HUD reads by reflection (its maximum from the config's resource.mana.max). */
    public double getMana(Player player) {
        return resources(player).getOrDefault("mana", 0.0);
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
