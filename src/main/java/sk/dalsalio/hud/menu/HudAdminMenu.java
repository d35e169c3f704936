/*
 * Builds an administration menu tree on top of the graphical menu: a main page, a player list and
 * search, per-player actions, HUD toggles, permission editing, default permissions and read-only
 * inventory snapshots. Pages are linked by closures, and each page passes a back action that
 * reopens its parent. Every page and button re-checks the admin permission when it opens or is
 * clicked, so a stale page does nothing once access is gone. Snapshot inventories are tagged by
 * the Inspection holder, and the listeners and a once-per-second task stop any changes to them.
 * close() cancels the task, unregisters the listeners and closes open snapshots.
 */
package sk.dalsalio.hud.menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;

/** Graphical administration surface for online and offline players. */
final class HudAdminMenu implements Listener, AutoCloseable {
    private final DalsalioHUD hud;
    private final HudMenu menu;
    /**
     * Repeating task started in the constructor; it keeps running until close() cancels it.
     */
    private final BukkitTask guard;

    HudAdminMenu(DalsalioHUD hud, HudMenu menu) {
        this.hud = hud;
        this.menu = menu;
        // Registration happens on construction, so each instance stays subscribed to inventory
        // events until close() unregisters it.
        Bukkit.getPluginManager().registerEvents(this, hud);
        // Closes inspection views of players who lost admin access.
        guard = Bukkit.getScheduler().runTaskTimer(hud, () -> {
            // Only views whose top inventory has an Inspection holder are closed; other menus rely
            // on the checks in button() and show().
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getOpenInventory().getTopInventory().getHolder() instanceof Inspection && !allowed(player))
                    player.closeInventory();
            }
        }, 20L, 20L);
    }

    private boolean allowed(Player player) {
        return HudAccess.has(player, "dalsalio.hud.admin");
    }

    private void require(Player player) {
        HudAccess.require(player, "dalsalio.hud.admin");
    }

    /**
     * Wraps the action so the permission is checked when the button is clicked, not only when the
     * page was built.
     */
    private GraphicalHudMenu.Button button(Player player, String face, String label, Runnable action) {
        return new GraphicalHudMenu.Button(face, label, () -> {
            if (HudAccess.check(player, "dalsalio.hud.admin")) action.run();
        });
    }

    /**
     * When the check fails nothing opens, and the caller's page stays as it was.
     */
    private void show(Player player, String title, List<GraphicalHudMenu.Button> buttons, Runnable back) {
        if (HudAccess.check(player, "dalsalio.hud.admin")) menu.graphical().open(player, title, buttons, back);
    }

    void open(Player player) {
        show(player, "Admin", List.of(
                button(player, "atlas:search", "Players", () -> players(player)),
                button(player, "atlas:permissions", "Default access", () -> defaults(player)),
                button(player, "atlas:reset", "Reload access", () -> hud.access().command(player, new String[]{"reload"}))
        ), () -> menu.open(player));
    }

    private void players(Player player) {
        List<GraphicalHudMenu.Button> buttons = new ArrayList<>();
        buttons.add(button(player, "atlas:search", "Find player", () -> menu.ask(player,
                "Enter a player name or UUID. Example: Steve. Previously joined offline players are supported.", value -> {
            // Checked again because the typed answer arrives after the prompt was shown, and
            // access may have changed in between.
            require(player);
            OfflinePlayer target;
            try {
                target = Bukkit.getOfflinePlayer(UUID.fromString(value));
            } catch (IllegalArgumentException invalidUuid) {
                // Input that is not a UUID must look like a name. For example, "Steve" passes,
                // while "Steve!" or a 17-character name is rejected.
                if (!value.matches("[A-Za-z0-9_]{1,16}"))
                    throw new IllegalArgumentException("Enter a player name (1-16 letters, digits or underscores), or a UUID.");
                target = Bukkit.getOfflinePlayerIfCached(value);
            }
            // A parsed UUID always yields an OfflinePlayer, so this online-or-played-before test
            // is what rejects ids the server has never seen; null covers a name with no cached
            // profile.
            if (target == null || !(target.isOnline() || target.hasPlayedBefore()))
                throw new IllegalArgumentException("This player has not joined this server. Check the name or UUID.");
            player(player, target.getUniqueId());
        }, () -> players(player))));
        // Lists only the players this admin can see, sorted by name without regard to case.
        Bukkit.getOnlinePlayers().stream().filter(player::canSee)
                .sorted(Comparator.comparing(OfflinePlayer::getName, String.CASE_INSENSITIVE_ORDER))
                .forEach(target -> buttons.add(button(player, "head:" + target.getUniqueId(), target.getName(), () -> player(player, target.getUniqueId()))));
        show(player, "Admin players", buttons, () -> open(player));
    }

    /**
     * Actions that need a live Player call this at click time, so the player page itself still
     * opens for offline targets.
     */
    private Player online(UUID id) {
        Player target = Bukkit.getPlayer(id);
        if (target == null) throw new IllegalArgumentException("This action needs the player to be online. Offline permissions can still be edited.");
        return target;
    }

    private String name(UUID id) {
        // Falls back to the first 8 characters of the UUID, for example "123e4567" for
        // "123e4567-e89b-...".
        return Objects.requireNonNullElse(Bukkit.getOfflinePlayer(id).getName(), id.toString().substring(0, 8));
    }

    /**
     * Teleport, bring and GPS actions resolve the online target only when clicked. Permissions
     * stay usable while the target is offline.
     */
    private void player(Player player, UUID id) {
        show(player, name(id), List.of(
                button(player, "atlas:permissions", "Permissions", () -> permissions(player, id)),
                button(player, "atlas:inventory", "View inventory", () -> inspect(player, id)),
                button(player, "atlas:teleport", "Teleport to", () -> { Player target = online(id); player.closeInventory(); player.teleportAsync(target.getLocation()); }),
                button(player, "atlas:teleport", "Bring here", () -> confirm(player, "Bring " + name(id) + "?", () -> { online(id).teleportAsync(player.getLocation()); player(player, id); }, () -> player(player, id))),
                button(player, "close", "Stop GPS", () -> { hud.gps().navigation().stopNavigation(online(id), "admin"); player(player, id); }),
                button(player, "atlas:player", "HUD controls", () -> controls(player, id))
        ), () -> players(player));
    }

    /**
     * Cancel and the page's back action both run the same cancelled runnable.
     */
    private void confirm(Player player, String question, Runnable confirmed, Runnable cancelled) {
        show(player, question, List.of(button(player, "atlas:grant", "Confirm", confirmed), button(player, "back", "Cancel", cancelled)), cancelled);
    }

    private void controls(Player player, UUID id) {
        // Called only for its check: it throws before the page is built if the target is offline.
        online(id);
        List<GraphicalHudMenu.Button> toggles = new ArrayList<>();
        for (String[] control : new String[][]{{"hud", "Player HUD"}, {"party", "Party HUD"}, {"effects", "Effect icons"},
                {"quest-log", "Quest log"}, {"conversations", "NPC dialogues"}, {"betonquest-markers", "Quest markers"}}) {
            // The three quest-related toggles are hidden unless BetonQuest is enabled.
            if (!Bukkit.getPluginManager().isPluginEnabled("BetonQuest")
                    && Set.of("quest-log", "conversations", "betonquest-markers").contains(control[0])) continue;
            // The fallback used when no preference is stored is true for hud, party, effects and
            // quest markers. Quest log and dialogues fall back to "<key>.default-visible", which
            // itself defaults to true. So quest-log with that config set to false and nothing
            // stored shows Off.
            boolean value = hud.storage().preference(id, control[0], !Set.of("quest-log", "conversations").contains(control[0])
                    || hud.cfg().getBoolean(control[0] + ".default-visible", true));
            // The click stores the opposite of the value captured when the page was built, then
            // rebuilds the page to show the new state.
            toggles.add(button(player, "atlas:player", control[1] + "\n" + (value ? "On" : "Off"), () -> {
                // Re-checked because the target may have left since the page opened.
                online(id);
                hud.storage().setPreference(id, control[0], !value);
                controls(player, id);
            }).as(MenuGeometry.Kind.TOGGLE));
        }
        show(player, "Player HUD controls", toggles, () -> player(player, id));
    }

    private void permissions(Player player, UUID id) {
        show(player, "Player permissions", List.of(
                button(player, "atlas:grant", "Grant permission", () -> inputPermission(player, id, "allow")),
                button(player, "atlas:deny", "Deny permission", () -> inputPermission(player, id, "deny")),
                button(player, "atlas:reset", "Use defaults", () -> inputPermission(player, id, "unset")),
                button(player, "atlas:permissions", "Browse permissions", () -> permissionList(player, id))
        ), () -> player(player, id));
    }

    private void inputPermission(Player player, UUID id, String mode) {
        menu.ask(player, "Enter an Dalsalio HUD permission. Examples: dalsalio.minimap.use, dalsalio.gps.quests, dalsalio.party.use. Type list to browse.", node -> {
            require(player);
            // "list" matches in any case and opens the browser instead of changing a node.
            if (node.equalsIgnoreCase("list")) permissionList(player, id);
            else { permissionChange(player, id, mode, node); permissions(player, id); }
        }, () -> permissions(player, id));
    }

    private void permissionChange(Player player, UUID id, String mode, String node) {
        require(player);
        // Only permissions declared in the plugin description are accepted, matched by exact,
        // case-sensitive name.
        boolean known = hud.getDescription().getPermissions().stream().anyMatch(permission -> permission.getName().equals(node));
        if (!known) throw new IllegalArgumentException("Unknown Dalsalio HUD permission. Type list to browse supported permissions.");
        // The change itself is delegated to the access command as "player <uuid> <mode> <node>".
        hud.access().command(player, new String[]{"player", id.toString(), mode, node});
        Player target = Bukkit.getPlayer(id);
        // Effective access can only be reported for an online target, so offline edits get no
        // message.
        if (target != null)
            player.sendMessage("Effective access for " + target.getName() + ": "
                    + (HudAccess.has(target, node) ? "allowed" : "denied") + ". OP/admin and explicit permission-plugin rules take precedence.");
    }

    private void permissionList(Player player, UUID id) {
        List<GraphicalHudMenu.Button> nodes = new ArrayList<>();
        // Sorted by name. The label turns dots into spaces, so "dalsalio.minimap.use" becomes
        // "dalsalio minimap use".
        hud.getDescription().getPermissions().stream().sorted(Comparator.comparing(Permission::getName)).forEach(permission -> {
            String node = permission.getName();
            nodes.add(button(player, "atlas:permissions", node.replaceFirst("^enorials\\.", "").replace('.', ' '), () -> {
                // Clicking a node first prints its description, then opens Allow, Deny and
                // Inherit, each of which reopens the list afterwards.
                player.sendMessage("Permission: " + node + " \u2014 " + permission.getDescription());
                show(player, "Permission", List.of(
                        button(player, "atlas:grant", "Allow", () -> { permissionChange(player, id, "allow", node); permissionList(player, id); }),
                        button(player, "atlas:deny", "Deny", () -> { permissionChange(player, id, "deny", node); permissionList(player, id); }),
                        button(player, "atlas:reset", "Inherit", () -> { permissionChange(player, id, "unset", node); permissionList(player, id); })
                ), () -> permissionList(player, id));
            }));
        });
        show(player, "HUD permissions", nodes, () -> permissions(player, id));
    }

    private void defaults(Player player) {
        show(player, "Default permissions", List.of(
                button(player, "atlas:grant", "Allow by default", () -> defaultInput(player, "allow")),
                button(player, "atlas:deny", "Deny by default", () -> defaultInput(player, "deny")),
                button(player, "atlas:reset", "Remove override", () -> defaultInput(player, "unset"))
        ), () -> open(player));
    }

    private void defaultInput(Player player, String mode) {
        menu.ask(player, "Enter the HUD permission to " + mode + " by default. Example: dalsalio.minimap.use. This affects all players without their own rule.", node -> {
            require(player);
            // The node goes to the access command's default subcommand as typed.
            hud.access().command(player, new String[]{"default", mode, node});
            defaults(player);
        }, () -> defaults(player));
    }

    private void inspect(Player player, UUID id) {
        // Both the permission check and online() may throw before anything is created or opened.
        require(player);
        Player target = online(id);
        Inspection holder = new Inspection(player, id);
        // The holder is created first because createInventory needs it; the inventory is then
        // assigned back into it.
        holder.inventory = Bukkit.createInventory(holder, 45, Component.text(name(id) + " \u2014 inventory (read only)"));
        // Copy up to 41 slots so the viewer only sees a snapshot, never the live items.
        ItemStack[] items = target.getInventory().getContents();
        for (int index = 0; index < Math.min(41, items.length); index++) {
            // Empty slots stay empty. Cloning means the copy shares no ItemStack objects with the
            // target's inventory.
            if (items[index] != null) holder.inventory.setItem(index, items[index].clone());
        }
        player.openInventory(holder.inventory);
        player.sendMessage("Read-only inventory snapshot. Close it to return to the player menu.");
    }

    /**
     * Runs at HIGHEST priority so the cancellation comes after lower-priority handlers. The test
     * uses the top inventory, so clicks in the viewer's own inventory are blocked too.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Inspection) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Inspection) event.setCancelled(true);
    }

    @EventHandler
    public void closed(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof Inspection holder && event.getPlayer() instanceof Player player)
            Bukkit.getScheduler().runTask(hud, () -> {
                if (player.isOnline() && allowed(player) && player.getOpenInventory().getType() == InventoryType.CRAFTING)
                    player(player, holder.target);
            });
    }

    /**
     * The listeners are unregistered before snapshots are closed, so those close events no longer
     * reach closed() and no menu reopens.
     */
    @Override public void close() {
        guard.cancel();
        HandlerList.unregisterAll(this);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof Inspection) player.closeInventory();
        }
    }

    /**
     * Marks snapshot inventories. The instanceof checks in the listeners and the guard task
     * recognise snapshots by this type alone.
     */
    private static final class Inspection implements InventoryHolder {
        Inventory inventory;
        final UUID viewer;
        final UUID target;
        Inspection(Player viewer, UUID target) { this.viewer = viewer.getUniqueId(); this.target = target; }
        @Override public Inventory getInventory() { return inventory; }
    }
}
