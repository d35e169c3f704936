/*
 * Stores grant and deny lists for each player and for a defaults section in access.yml in the
 * plugin data folder, and answers HudAccess lookups from them through a cache that reload and save
 * clear entirely and quit clears per player. The constructor loads the file, installs itself in
 * HudAccess, registers its join and quit handlers and starts a once-a-second task that
 * re-evaluates each online player's access and disables, updates, restores or closes their minimap
 * views when it changes. The join handler and the admin command edit the loaded YAML and write it
 * straight back.
 */
package sk.dalsalio.hud.access;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.minimap.clientside.gui.GuiMinimapPacketSender;

public final class AccessManager implements Listener, AutoCloseable {
    private final DalsalioHUD hud;
    private final File file;
    private YamlConfiguration config;
    /**
     * Values are Optional because ConcurrentHashMap rejects nulls; an empty Optional records that
     * access.yml has no rule for that permission.
     */
    private final Map<UUID, Map<String, Optional<Boolean>>> resolved = new ConcurrentHashMap<>();
    /**
     * Last hash from refresh per online player; an absent entry marks a player not yet seen, which
     * refresh treats differently from a change.
     */
    private final Map<UUID, Integer> signatures = new HashMap<>();
    private BukkitTask task;

    public AccessManager(DalsalioHUD hud) {
        this.hud = hud;
        file = new File(hud.getDataFolder(), "access.yml");
        if (!file.exists()) hud.saveResource("access.yml", false);
        reload();
        HudAccess.install(this);
        Bukkit.getPluginManager().registerEvents(this, hud);
        // First run after 20 ticks, then every 20 ticks, which is once a second at the normal tick
        // rate.
        task = Bukkit.getScheduler().runTaskTimer(hud, this::refresh, 20L, 20L);
    }

    public synchronized void reload() {
        config = YamlConfiguration.loadConfiguration(file);
        resolved.clear();
    }

    private void save() {
        try {
            config.save(file);
            resolved.clear();
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot save DalsalioHUD access.yml", exception);
        }
    }

    /**
     * Returns the access.yml verdict, or null when there is no rule; the first lookup of a player
     * and permission resolves under the lock, and later lookups reuse the cached answer.
     */
    Boolean local(UUID player, String permission) {
        var byPermission = resolved.computeIfAbsent(player, ignored -> new ConcurrentHashMap<>());
        var result = byPermission.get(permission);
        if (result == null) {
            result = Optional.ofNullable(resolve(player, permission));
            byPermission.put(permission, result);
        }
        return result.orElse(null);
    }

    /**
     * The player's own section decides first; defaults apply only when it says nothing, so a
     * personal grant beats a default deny.
     */
    private synchronized Boolean resolve(UUID player, String permission) {
        var personal = rule("players." + player, permission);
        if (personal != null) return personal;
        return rule("defaults", permission);
    }

    /**
     * Exact matches come before inherited ones, and denies come before grants at each stage.
     * Example: deny [P] and grant [C], with Bukkit permission P having child C set true. Asking
     * for C returns true from the exact grant before the inherited deny is tried, while asking for
     * P returns false.
     */
    private Boolean rule(String root, String permission) {
        var denied = config.getStringList(root + ".deny");
        var granted = config.getStringList(root + ".grant");
        if (denied.contains(permission)) return false;
        if (granted.contains(permission)) return true;
        for (var node : denied) if (HudAccess.includes(node, permission, new HashSet<>())) return false;
        for (var node : granted) if (HudAccess.includes(node, permission, new HashSet<>())) return true;
        return null;
    }

    /**
     * Each player is processed once; the first-join-processed flag makes later joins return
     * without writing the file.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public synchronized void join(PlayerJoinEvent event) {
        var player = event.getPlayer();
        var root = "players." + player.getUniqueId();
        if (config.getBoolean(root + ".first-join-processed", false)) return;
        config.set(root + ".name", player.getName());
        config.set(root + ".first-join-processed", true);
        // Starter grants are added only for players the server has never seen; existing grants
        // keep their order, duplicates collapse, and unknown nodes are logged and skipped.
        if (!player.hasPlayedBefore()) {
            var grants = new LinkedHashSet<>(config.getStringList(root + ".grant"));
            for (var node : config.getStringList("first-join.grant")) {
                if (known(node)) grants.add(node);
                else hud.getLogger().warning("Unknown first-join permission: " + node);
            }
            config.set(root + ".grant", new ArrayList<>(grants));
        }
        save();
    }

    /**
     * Only registered permissions with one of these two prefixes count, so the join handler and
     * the command reject other names.
     */
    private boolean known(String node) {
        return (node.startsWith("dalsalio.") || node.startsWith("enorialshud."))
                && Bukkit.getPluginManager().getPermission(node) != null;
    }

    public synchronized boolean command(CommandSender sender, String[] arguments) {
        if (!HudAccess.check(sender, HudAccess.ADMIN)) return true;
        try {
            if (arguments.length == 1 && arguments[0].equalsIgnoreCase("reload")) {
                reload();
                sender.sendMessage("DalsalioHUD: access.yml reloaded.");
                return true;
            }
            if (arguments.length == 1 && arguments[0].equalsIgnoreCase("list")) {
                hud.getDescription().getPermissions().stream()
                        .map(Permission::getName).sorted().forEach(sender::sendMessage);
                return true;
            }
            String root;
            int actionIndex;
            // Example: "default deny <node>" has three arguments and its action at index 1;
            // "player <name> allow <node>" has four and its action at index 2.
            if (arguments.length == 3 && arguments[0].equalsIgnoreCase("default")) {
                root = "defaults";
                actionIndex = 1;
            } else if (arguments.length == 4 && arguments[0].equalsIgnoreCase("player")) {
                UUID player;
                try {
                    // A valid UUID is used as is; otherwise the argument is taken as a player name
                    // and must be in the server's cache.
                    player = UUID.fromString(arguments[1]);
                } catch (IllegalArgumentException ignored) {
                    var offline = Bukkit.getOfflinePlayerIfCached(arguments[1]);
                    if (offline == null) throw new IllegalArgumentException("Unknown player; use an online/cached player name or UUID.");
                    player = offline.getUniqueId();
                }
                root = "players." + player;
                actionIndex = 2;
            } else {
                throw new IllegalArgumentException("Usage: /enohud access list | reload | "
                        + "default <allow|deny|unset> <node> | player <name|UUID> <allow|deny|unset> <node>");
            }
            var action = arguments[actionIndex].toLowerCase(Locale.ROOT);
            var node = arguments[actionIndex + 1].toLowerCase(Locale.ROOT);
            if (!Set.of("allow", "deny", "unset").contains(action) || !known(node))
                throw new IllegalArgumentException("Use allow, deny or unset and a known DalsalioHUD permission (access list).");
            // Removing the node from both lists makes the actions exclusive: allow leaves it only
            // in grant, deny only in deny, and unset in neither, so lookup falls through to the
            // next level.
            var grants = new LinkedHashSet<>(config.getStringList(root + ".grant"));
            var denies = new LinkedHashSet<>(config.getStringList(root + ".deny"));
            grants.remove(node);
            denies.remove(node);
            if (action.equals("allow")) grants.add(node);
            if (action.equals("deny")) denies.add(node);
            config.set(root + ".grant", new ArrayList<>(grants));
            config.set(root + ".deny", new ArrayList<>(denies));
            save();
            sender.sendMessage("DalsalioHUD: " + root + " " + action + " " + node
                    + ". Explicit Bukkit/LuckPerms rules take precedence.");
        } catch (IllegalArgumentException error) {
            sender.sendMessage("DalsalioHUD: " + error.getMessage());
        }
        // Always returns true; usage and validation errors reach the sender as messages.
        return true;
    }

    private void refresh() {
        if (hud.minimap() == null) return;
        for (var player : Bukkit.getOnlinePlayers()) {
            // Hash over all plugin permissions to detect access changes between ticks.
            int signature = 1;
            for (var permission : hud.getDescription().getPermissions())
                signature = signature * 31 + (HudAccess.has(player, permission.getName()) ? 1 : 0);
            var previous = signatures.put(player.getUniqueId(), signature);

            // For each player the first matching branch wins. Lost map access saves and disables
            // an open minimap, and a changed hash updates an open one. A changed hash with map
            // access but no open minimap restores it from storage.
            var minimap = hud.getPlayerMinimap(player);
            if (minimap != null && !HudAccess.map(player)) {
                hud.queueMinimapSave(minimap);
                hud.minimap().minimapListener().disableMinimap(player);
            } else if (minimap != null && !Objects.equals(previous, signature)) {
                minimap.update(hud.minimap());
                if (hud.minimap().packetSender() instanceof GuiMinimapPacketSender sender)
                    sender.refreshPermissions(player);
            } else if (minimap == null && previous != null && !Objects.equals(previous, signature) && HudAccess.map(player)) {
                try {
                    hud.minimap().playerDataStorage().restore(hud.minimap(), player);
                } catch (Exception error) {
                    hud.getLogger().log(Level.WARNING, "Could not restore minimap after access change", error);
                }
            }
            // Fullscreen closes when map or fullscreen access is missing, or on any later hash
            // change even if both remain.
            if (hud.getFullscreenMinimap(player) != null && (!HudAccess.map(player)
                    || !HudAccess.has(player, "dalsalio.minimap.fullscreen")
                    || previous != null && !Objects.equals(previous, signature))) {
                hud.minimap().minimapListener().closeFullscreen(player);
            }
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // A rejoining player is resolved afresh and counts as unseen in refresh.
        resolved.remove(event.getPlayer().getUniqueId());
        signatures.remove(event.getPlayer().getUniqueId());
    }

    @Override
    public void close() {
        if (task != null) task.cancel();
        HandlerList.unregisterAll(this);
        resolved.clear();
        // HudAccess then falls back to plain Bukkit permission checks.
        HudAccess.install(null);
    }
}
