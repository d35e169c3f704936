/*
 * Queues yes/no prompts for each player, keyed by kind, and shows one at a time as a hopper
 * inventory whose holder is a View. A repeating tick drops prompts that have expired or are no
 * longer valid. It closes views whose prompt went stale, and opens the oldest queued prompt once
 * the player is free and no other menu, trade or pack check is blocking. Clicks are cancelled, and
 * a left click on the accept or decline slots is answered one tick later. Closing a view, quitting
 * and close() each clear the matching state.
 */
package sk.dalsalio.hud.social;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.common.pack.ResourcePackGuard;
import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.compat.SocialInventoryMask;
import sk.dalsalio.hud.util.PackHostingSetup;

public final class SocialPrompts implements Listener, AutoCloseable {
    private final DalsalioHUD hud;
    private final SocialUi ui;
    private final BukkitTask task;
    private final SocialInventoryMask inventoryMask = new SocialInventoryMask();
    /**
     * Insertion-ordered per player, so the oldest kind is shown first; offering the same kind
     * again replaces the prompt but keeps its place in the queue.
     */
    private final Map<UUID, LinkedHashMap<String, Prompt>> queued = new HashMap<>();
    /**
     * Holds at most one View per player. Removals use remove(key, value), so a stale view can
     * never evict a newer one.
     */
    private final Map<UUID, View> views = new HashMap<>();

    public SocialPrompts(DalsalioHUD hud) {
        this.hud = hud;
        ui = new SocialUi(hud);
        Bukkit.getPluginManager().registerEvents(this, hud);
        // Runs first after 1 tick, then every 10 ticks.
        task = Bukkit.getScheduler().runTaskTimer(hud, this::tick, 1L, 10L);
    }

    /**
     * Reports only whether a view is tracked, not whether it is still on screen.
     */
    public boolean open(Player player) {
        return views.containsKey(player.getUniqueId());
    }

    /**
     * True only when the player's own inventory view is open (CRAFTING or CREATIVE), the cursor is
     * empty, no pack is loading and no dialogue metadata is set.
     */
    public static boolean free(Player player) {
        var view = player.getOpenInventory().getType();
        return player.isOnline()
            && !player.isDead()
            && player.getGameMode() != GameMode.SPECTATOR
            && (view == InventoryType.CRAFTING || view == InventoryType.CREATIVE)
            && player.getItemOnCursor().getType().isAir()
            && !ResourcePackGuard.isLoading(player)
            && !player.hasMetadata("dalsalio.dialogue-active");
    }

    public void offer(Player player, String kind, Object token, String name, String detail,
                      long expires, BooleanSupplier valid, Consumer<Boolean> answer) {
        // Only queues the prompt; the next tick or show() opens it.
        queued.computeIfAbsent(player.getUniqueId(), ignored -> new LinkedHashMap<>())
            .put(kind, new Prompt(kind, token, name, detail, expires, valid, answer));
    }

    public void show(Player player) {
        // Closing the graphical menu first lets the free() check in the immediate tick pass.
        if (hud.menu().graphicalOpen(player)) {
            player.closeInventory();
        }
        tick();
    }

    private boolean valid(Prompt prompt) {
        return System.currentTimeMillis() < prompt.expires && prompt.valid.getAsBoolean();
    }

    private void tick() {
        // Iterates over a copy because entries are removed inside the loop.
        for (var view : List.copyOf(views.values())) {
            if (valid(view.prompt)) {
                continue;
            }
            views.remove(view.owner, view);
            var player = Bukkit.getPlayer(view.owner);
            if (player != null && player.getOpenInventory().getTopInventory() == view.inventory) {
                player.closeInventory();
            }
        }
        for (var entry : List.copyOf(queued.entrySet())) {
            var player = Bukkit.getPlayer(entry.getKey());
            // removeIf on values() deletes from the underlying map itself.
            entry.getValue().values().removeIf(prompt -> !valid(prompt));
            if (player == null || entry.getValue().isEmpty()) {
                queued.remove(entry.getKey());
                continue;
            }
            if (views.containsKey(entry.getKey()) || !free(player) || hud.menu().inputOpen(player)
                || hud.trades() != null && hud.trades().busy(player) || !PackHostingSetup.ready(player)) {
                continue;
            }
            // The first value in insertion order is the oldest pending kind.
            var prompt = entry.getValue().values().iterator().next();
            var view = new View(player.getUniqueId(), prompt);
            // The View must exist before the inventory, because it is the holder; the inventory is
            // assigned afterwards.
            view.inventory = Bukkit.createInventory(view, InventoryType.HOPPER,
                ui.invite(player, prompt.kind, prompt.name, prompt.detail));
            // The view is registered and the mask applied before opening; both are rolled back
            // below if the open fails.
            views.put(view.owner, view);
            inventoryMask.hide(player, 5);
            player.openInventory(view.inventory);
            // Another plugin can cancel the open, so the top inventory is checked. Only on success
            // is the prompt dequeued; otherwise it stays queued for the next tick.
            if (player.getOpenInventory().getTopInventory() == view.inventory) {
                entry.getValue().remove(prompt.kind, prompt);
            } else {
                views.remove(view.owner, view);
                inventoryMask.restore(player);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof View view)) {
            return;
        }
        // Every click in the view is cancelled, including clicks in the player's own lower
        // inventory.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)
                || !player.getUniqueId().equals(view.owner) || event.getClick() != ClickType.LEFT) {
            return;
        }
        int slot = event.getRawSlot();
        // Raw slots 0–4 are the hopper and 5–31 are the three storage rows. So 23–26 are the left
        // four and 28–31 the right four slots of the lowest row; 27 between them does nothing.
        boolean accept = slot >= 23 && slot <= 26;
        if (!accept && (slot < 28 || slot > 31)) {
            return;
        }
        // Closing an inventory inside a click handler is discouraged in Bukkit, so the work runs
        // next tick. It rechecks that this exact view is still current and on screen.
        Bukkit.getScheduler().runTask(hud, () -> {
            if (views.get(view.owner) != view
                    || player.getOpenInventory().getTopInventory() != view.inventory) {
                return;
            }
            // Validity is read before removal; a prompt that went stale closes without calling
            // answer.
            boolean valid = valid(view.prompt);
            // Removed before closing, so the close handler's remove does nothing but still
            // restores the mask.
            views.remove(view.owner, view);
            player.closeInventory();
            if (valid) {
                view.prompt.answer.accept(accept);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof View) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void close(InventoryCloseEvent event) {
        // Runs for every close, including those done by tick() and click(), so the mask is
        // restored in each case.
        if (event.getInventory().getHolder() instanceof View view) {
            views.remove(view.owner, view);
            if (event.getPlayer() instanceof Player player) {
                inventoryMask.restore(player);
            }
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        var id = event.getPlayer().getUniqueId();
        // On quit, the mask uses disconnect instead of restore, since the player is leaving.
        queued.remove(id);
        views.remove(id);
        inventoryMask.disconnect(id);
    }

    @Override
    public void close() {
        // Cancelling the timer first stops tick() from opening new views while teardown runs.
        task.cancel();
        queued.clear();
        for (var view : List.copyOf(views.values())) {
            var player = Bukkit.getPlayer(view.owner);
            if (player != null && player.getOpenInventory().getTopInventory() == view.inventory) {
                player.closeInventory();
            }
        }
        views.clear();
        inventoryMask.close();
        HandlerList.unregisterAll(this);
    }

    /**
     * expires is compared with System.currentTimeMillis(); valid is polled on every tick while the
     * prompt is queued or shown.
     */
    private record Prompt(String kind, Object token, String name, String detail, long expires,
                          BooleanSupplier valid, Consumer<Boolean> answer) {
    }

    /**
     * Acts as the inventory holder, so event handlers can recognise prompt windows with an
     * instanceof check. inventory is not final because it is set after construction.
     */
    private static final class View implements InventoryHolder {
        final UUID owner;
        final Prompt prompt;
        Inventory inventory;

        View(UUID owner, Prompt prompt) {
            this.owner = owner;
            this.prompt = prompt;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
