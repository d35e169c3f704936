/*
 * Tracks a mana value for each player UUID, kept between zero and a configured maximum, and
 * refills it once a second while a repeating task runs. Reads go through getMana, which treats a
 * player with no stored value as full. Writes go through setMana, which clamps. start begins the
 * refill and first calls stop, so calling start twice does not stack timers. The join handler only
 * runs once the class is registered as a Bukkit listener.
 */
package sk.dalsalio.partyhud.mana;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.hud.module.PartyConfig;

public class ManaService implements Listener {
    private final Plugin plugin;
    /**
     * Values stay in this map after a player quits, so the same UUID finds its old mana again on
     * return.
     */
    private final Map<UUID, Integer> mana = new ConcurrentHashMap<>();
    private BukkitTask regenTask;

    public ManaService(Plugin plugin) {
        this.plugin = plugin;
    }

    public int getMaxMana(Player p) {
        // Read from config on every call, so a reload takes effect at once; the player argument
        // does not change the result.
        return PartyConfig.get(plugin).getInt("mana.max", 100);
    }

    public int getMana(Player p) {
        return mana.getOrDefault(p.getUniqueId(), getMaxMana(p));
    }

    public void setMana(Player p, int value) {
        int max = getMaxMana(p);
        // Clamps to the range 0 to max: with max 100, a value of 130 stores 100 and -5 stores 0.
        int next = Math.max(0, Math.min(max, value));
        mana.put(p.getUniqueId(), next);
    }

    public boolean consume(Player p, int amount) {
        int cur = getMana(p);
        // Nothing is taken unless the whole amount is there: with 5 mana, asking for 10 leaves 5
        // and returns false.
        if (cur < amount) return false;
        setMana(p, cur - amount);
        return true;
    }

    public void start() {
        // When mana is disabled this returns before stop(), so a task that is already running is
        // left as it is.
        if (!PartyConfig.get(plugin).getBoolean("mana.enabled", true)) return;
        stop();

        int regen = PartyConfig.get(plugin).getInt("mana.regen-per-second", 2);
        // Runs on the main thread every 20 ticks, the first run after 20 ticks. With regen 2 and
        // max 100, a player at 99 goes to 100, not 101.
        regenTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                int max = getMaxMana(p);
                int cur = getMana(p);
                if (cur < max) {
                    setMana(p, Math.min(max, cur + regen));
                }
            }
        }, 20L, 20L);
    }

    public void stop() {
        if (regenTask != null) {
            regenTask.cancel();
            regenTask = null;
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // putIfAbsent keeps a value cached from an earlier session, so rejoining does not refill
        // mana.
        mana.putIfAbsent(p.getUniqueId(), getMaxMana(p));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // mana stays cached after quitting
    }
}
