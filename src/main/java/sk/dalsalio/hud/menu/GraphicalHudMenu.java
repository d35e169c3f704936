/*
 * Draws full-screen chest menus whose whole look (background tiles, icons, labels, page counter
 * and navigation plates) is one inventory title made of custom-font glyphs, and maps clicks on the
 * chest's slots back to the buttons drawn there. Callers pass a title and Button records to open.
 * A View holding those buttons, the page and the callbacks is stored per player and also serves as
 * the inventory holder, which is how the click, drag and close listeners recognise menus. A Netty
 * outbound handler installed per player rewrites item packets while a view exists, replacing the
 * player-inventory slots with ItemStack.b and putting prepared player-head items into card slots.
 * A timer re-runs each open view's refresh callback every 20 ticks, and close() tears down the
 * timer, views, handlers and listeners.
 */
package sk.dalsalio.hud.menu;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.papermc.paper.adventure.PaperAdventure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.minecraft.network.protocol.game.PacketPlayOutCloseWindow;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.network.protocol.game.PacketPlayOutSetSlot;
import net.minecraft.network.protocol.game.PacketPlayOutWindowItems;
import net.minecraft.world.item.ItemStack;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.compat.ClientProfiles;
import sk.dalsalio.hud.compat.LegacySkins;
import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.compat.MenuHead;
import sk.dalsalio.hud.compat.MenuPackets;
import sk.dalsalio.hud.compat.TextCompat;
import sk.dalsalio.hud.theme.ThemeStyle;
import sk.dalsalio.hud.util.PackHostingSetup;
import sk.dalsalio.hud.util.SpaceUtil;

public final class GraphicalHudMenu implements Listener, AutoCloseable {
    /**
     * Name under which the outbound handler is added to and removed from each player's channel
     * pipeline.
     */
    private static final String HANDLER = "dalsalio_menu_inventory";
    private final DalsalioHUD plugin;
    private final BukkitTask refreshTask;
    /**
     * Current menu per player. It is written on the main thread and read by the Netty handler,
     * hence a concurrent map. Entries leave when that exact view closes, on quit, and in close().
     */
    private final Map<UUID, View> views = new ConcurrentHashMap<>();
    /**
     * Channel a handler was installed on, per player. An entry here is what stops install from
     * adding the handler a second time.
     */
    private final Map<UUID, Channel> channels = new ConcurrentHashMap<>();
    /**
     * Players whose inventory is being swapped for a new view. While a player is in this set,
     * close-window packets to them are dropped, so the client keeps its window through the swap.
     */
    private final Set<UUID> switching = ConcurrentHashMap.newKeySet();

    public GraphicalHudMenu(DalsalioHUD plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Runs every 20 ticks, first after 20. It iterates a snapshot, so refresh callbacks that
        // reopen a menu can change views without disturbing this pass.
        this.refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (var entry : List.copyOf(views.entrySet())) {
                var view = entry.getValue();
                var player = Bukkit.getPlayer(entry.getKey());
                // Skips views without a refresh callback, offline players, and views whose
                // inventory is no longer the one on top for the player.
                if (view.refresh == null || player == null || player.getOpenInventory().getTopInventory() != view.inventory) continue;
                view.refresh.run();
            }
        }, 20L, 20L);
    }

    /**
     * Convenience form with the default empty-page text and no periodic refresh.
     */
    public void open(Player player, String title, List<Button> buttons, Runnable back) {
        open(player, title, buttons, back, "Nothing here yet", null);
    }

    /**
     * Keeps the current page only when the same title is reopened, clamped to the last page.
     * Example: page 3 reopened with 13 buttons becomes min(3, (13-1)/6) = 2. With 0 buttons,
     * (-1)/6 is 0 under Java's truncating division, so the page is 0.
     */
    public void open(Player player, String title, List<Button> buttons, Runnable back, String empty, Runnable refresh) {
        var existing = views.get(player.getUniqueId());
        int page = existing == null || !existing.title.equals(title)
                ? 0
                : Math.min(existing.page, Math.max(0, (buttons.size() - 1) / 6));
        // When a refreshing menu is requested again with the same title, empty text, page and
        // button appearance, nothing is resent. Only the button list and callbacks are swapped, so
        // clicks and the next refresh use the new runnables.
        if (refresh != null
                && existing != null
                && existing.refresh != null
                && existing.title.equals(title)
                && existing.empty.equals(empty)
                && existing.page == page
                && sameButtons(existing.buttons, buttons)) {
            existing.buttons = List.copyOf(buttons);
            existing.back = back;
            existing.refresh = refresh;
            return;
        }
        open(player, title, buttons, back, page, empty, refresh);
    }

    /**
     * Compares only what is drawn (icon, label and kind) position by position. Actions are
     * ignored, so buttons that differ only in behaviour count as the same.
     */
    private static boolean sameButtons(List<Button> left, List<Button> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            if (!left.get(i).icon().equals(right.get(i).icon())
                    || !left.get(i).label().equals(right.get(i).label())
                    || left.get(i).kind() != right.get(i).kind()) return false;
        }
        return true;
    }

    /**
     * Requires the resource pack to be ready, sending an explanation instead if it is not, and the
     * menu permission. Both are checked on every open, page turns included.
     */
    private void open(Player player, String title, List<Button> buttons, Runnable back, int page, String empty, Runnable refresh) {
        if (!PackHostingSetup.ready(player)) { PackHostingSetup.explain(player); return; }
        if (!HudAccess.check(player, "dalsalio.menu.use")) return;
        // The handler must be in place before any window packets for this menu are written.
        install(player);
        View currentView = views.get(player.getUniqueId());
        if (currentView == null || player.getOpenInventory().getTopInventory() != currentView.inventory) MenuPackets.closeDialog(player);
        else if (currentView.rows() == 6) {
            currentView.title = title;
            currentView.buttons = List.copyOf(buttons);
            currentView.back = back;
            currentView.page = page;
            currentView.empty = empty;
            currentView.refresh = refresh;
            prepareHeads(player, currentView);
            var handle = ((CraftPlayer) player).getHandle();
            handle.b.sendPacket(new PacketPlayOutOpenWindow(
                    handle.bV.j, handle.bV.getType(), PaperAdventure.asVanilla(themedTitle(player, currentView))));
            player.updateInventory();
            return;
        }
        // Set before openInventory so the handler swallows the close-window packet produced by
        // replacing the current inventory.
        switching.add(player.getUniqueId());
        var view = new View(title, buttons, back, page);
        view.empty = empty;
        view.refresh = refresh;
        // The view is the inventory's holder, which is how the listeners tell menus apart from
        // other inventories.
        view.inventory = Bukkit.createInventory(view, view.rows() * 9, themedTitle(player, view));
        prepareHeads(player, view);
        // Stored before opening so the handler already rewrites the item packets that
        // openInventory causes.
        views.put(player.getUniqueId(), view);
        try {
            player.openInventory(view.inventory);
        } finally {
            // Clearing the flag is queued on the channel's event loop, behind packets written
            // during openInventory, so the close-window packet still finds the flag set. install
            // above guarantees the channel entry exists.
            channels.get(player.getUniqueId()).eventLoop().execute(() -> switching.remove(player.getUniqueId()));
        }
        // If the open did not take effect, for instance because the open event was cancelled, the
        // view is dropped only if it is still this one. The inventory is then resent, since the
        // handler had been rewriting its packets.
        if (player.getOpenInventory().getTopInventory() != view.inventory) {
            views.remove(player.getUniqueId(), view);
            player.updateInventory();
        }
    }

    /**
     * Adds the outbound handler once per player, on the channel read from the player's connection
     * handle.
     */
    private void install(Player player) {
        var id = player.getUniqueId();
        Channel channel = ((CraftPlayer) player).getHandle().b.a.k;
        // putIfAbsent makes every later call a no-op until removeChannel clears the entry.
        if (channels.putIfAbsent(id, channel) != null) return;
        // Hides the player's own inventory while a menu is shown and injects the prepared head items.
        channel.pipeline().addBefore("packet_handler", HANDLER, new ChannelOutboundHandlerAdapter() {
            @Override public void write(ChannelHandlerContext context, Object packet, ChannelPromise promise) throws Exception {
                // Completing the promise as successful without passing the packet on means the
                // close is never sent, while anything waiting on the write still completes.
                if (packet instanceof PacketPlayOutCloseWindow && switching.contains(id)) {
                    promise.setSuccess();
                    return;
                }
                var view = views.get(id);
                if (view != null) {
                    // The value b() of the open-window packet is remembered so later item packets
                    // for this window can be matched. container stays -1 until such a packet is
                    // seen.
                    if (packet instanceof PacketPlayOutOpenWindow open) view.container = open.b();
                    else if (packet instanceof PacketPlayOutWindowItems items && (MenuPackets.id(items) == view.container || MenuPackets.id(items) == 0)) {
                        var contents = new ArrayList<>(MenuPackets.items(items));
                        for (int slot = MenuPackets.id(items) == 0 ? 0 : view.inventory.getSize(); slot < contents.size(); slot++) contents.set(slot, ItemStack.b);
                        if (MenuPackets.id(items) == view.container) view.heads.forEach(contents::set);
                        packet = MenuPackets.content(MenuPackets.id(items), MenuPackets.state(items), contents);
                    } else if (packet instanceof PacketPlayOutSetSlot slot && ((slot.b() == view.container && (slot.c() >= view.inventory.getSize() || view.heads.containsKey(slot.c()))) || slot.b() == 0)) {
                        packet = MenuPackets.slot(slot, slot.b() == view.container ? view.heads.getOrDefault(slot.c(), ItemStack.b) : ItemStack.b);
                    }
                }
                // Every packet, rewritten or not, continues down the pipeline with the original
                // promise.
                super.write(context, packet, promise);
            }
        });
    }

    /**
     * True while a view is stored, which includes the brief span between storing a new view and
     * its inventory actually opening.
     */
    public boolean isOpen(Player player) { return views.containsKey(player.getUniqueId()); }

    /**
     * Builds the slot-to-item map of player heads for the current page. Only non-root cards whose
     * icon is "head:" followed by a UUID produce an entry, at that card's headSlot. A malformed
     * UUID makes UUID.fromString throw IllegalArgumentException, and Bukkit.getPlayer is null for
     * owners who are not online.
     */
    private void prepareHeads(Player player, View view) {
        var heads = new HashMap<Integer, ItemStack>();
        if (!view.root()) for (var card : view.cards()) {
            var icon = view.buttons.get(view.page * 6 + card.index()).icon();
            if (!icon.startsWith("head:")) continue;
            var id = UUID.fromString(icon.substring(5));
            var stack = new org.bukkit.inventory.ItemStack(Material.PLAYER_HEAD);
            var meta = (SkullMeta) stack.getItemMeta();
            LegacySkins.skull(meta, id, Bukkit.getPlayer(id));
            MenuHead.apply(meta, card.headModel(), ClientProfiles.of(player));
            stack.setItemMeta(meta);
            heads.put(card.headSlot(), CraftItemStack.asNMSCopy(stack));
        }
        // Replaced as one immutable map in a volatile field, so the Netty thread sees either the
        // old set or the new one, never a half-built map.
        view.heads = Map.copyOf(heads);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent event) {
        // Ignores clickers that are not players and inventories not held by a View. For menus,
        // every click in the top or bottom part is cancelled first, so even click types left
        // unhandled cannot move items.
        if (!(event.getWhoClicked() instanceof Player player) || !(event.getView().getTopInventory().getHolder() instanceof View view)) return;
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (!event.isLeftClick() && !event.isRightClick()) return;
        Runnable action = null;
        int top = view.inventory.getSize();
        int buttonIndex = -1;
        // The root layout first maps the slot to one of its fixed buttons. Any extra button from
        // index 4 onward then takes the slot if its rectangle contains the slot's centre point.
        if (view.root()) {
            buttonIndex = MenuGeometry.rootButton(slot);
            var point = MenuGeometry.slotCenter(slot, 6);
            if (point != null) for (int extra = 4; extra < view.buttons.size(); extra++) if (MenuGeometry.rootExtra(extra, view.quests(), view.admin()).contains(point[0], point[1])) { buttonIndex = extra; break; }
        }
        else if (slot >= 0 && slot < top + 27) {
            var point = MenuGeometry.slotCenter(slot, view.rows());
            if (point != null) for (var card : view.cards()) if (card.contains(point[0], point[1])) { buttonIndex = view.page * 6 + card.index(); break; }
        }
        // Shift-click runs the alternate action when one exists. The chosen action is wrapped in a
        // HudAccess.menu check on the view title and button label.
        if (buttonIndex >= 0 && buttonIndex < view.buttons.size()) {
            var clicked = view.buttons.get(buttonIndex);
            var click = event.isShiftClick() && clicked.alternate() != null ? clicked.alternate() : clicked.action();
            action = click == null ? null : () -> {
                if (HudAccess.menu(player, view.title, clicked.label()))
                    click.run();
            };
        } else if (!view.root() && MenuGeometry.navigation(slot) >= 0) {
            int navigation = MenuGeometry.navigation(slot);
            if (navigation == 0) action = view.back;
            else if (navigation == 3 && view.page > 0) action = () -> open(player, view.title, view.buttons, view.back, view.page - 1, view.empty, view.refresh);
            else if (navigation == 1 && view.buttons.size() > (view.page + 1) * 6) action = () -> open(player, view.title, view.buttons, view.back, view.page + 1, view.empty, view.refresh);
            else if (navigation == 2) action = player::closeInventory;
        }
        if (action == null) return;
        final var operation = action;
        // The action runs on the next tick rather than inside the click event, and only if the
        // player is online with this very menu still on top. IllegalArgumentException and
        // IllegalStateException become a red chat message, with generic text when the exception
        // has no message. Other exceptions reach the scheduler.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline() && player.getOpenInventory().getTopInventory() == view.inventory)
                try { operation.run(); } catch (IllegalArgumentException | IllegalStateException exception) {
                    player.sendMessage(net.kyori.adventure.text.Component.text(Objects.toString(exception.getMessage(), "This action is currently unavailable."))
                            .color(net.kyori.adventure.text.format.TextColor.color(0xFF7070)));
                }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void drag(InventoryDragEvent event) { if (event.getView().getTopInventory().getHolder() instanceof View) event.setCancelled(true); }

    @EventHandler
    public void close(InventoryCloseEvent event) {
        // Removes the mapping only if it still points to this view, so closing the old inventory
        // during a swap keeps the new view. The next-tick updateInventory resends the inventory,
        // which now passes the handler unchanged because no view is stored.
        if (event.getInventory().getHolder() instanceof View view && event.getPlayer() instanceof Player player) {
            views.remove(player.getUniqueId(), view);
            Bukkit.getScheduler().runTask(plugin, () -> { if (player.isOnline()) player.updateInventory(); });
        }
    }

    /**
     * Drops the view and the pipeline handler of a player who left.
     */
    @EventHandler public void quit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        views.remove(id);
        removeChannel(id);
    }

    /**
     * Pipeline removal runs on the channel's event loop and is skipped when the handler is no
     * longer present.
     */
    private void removeChannel(UUID id) {
        Channel channel = channels.remove(id);
        if (channel != null) channel.eventLoop().execute(() -> {
            if (channel.pipeline().get(HANDLER) != null) channel.pipeline().remove(HANDLER);
        });
    }

    /**
     * Removes each online player's view before closing their inventory, so the close listener has
     * nothing to do and updateInventory passes the handler unchanged. Views of players who are not
     * online stay in the map. Every handler is then removed and the listeners unregistered.
     */
    @Override public void close() {
        refreshTask.cancel();
        for (UUID id : List.copyOf(views.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                views.remove(id);
                player.closeInventory();
                player.updateInventory();
            }
        }
        for (UUID id : List.copyOf(channels.keySet())) removeChannel(id);
        HandlerList.unregisterAll(this);
    }

    /**
     * icon is an asset string for icon(), or a player UUID when it starts with "head:". label may
     * hold "\n"-separated parts, the last of which is a status line. The shorter constructors
     * default alternate to null and kind to CATEGORY, and as() copies with another kind.
     */
    public record Button(String icon, String label, Runnable action, Runnable alternate, MenuGeometry.Kind kind) {
        public Button(String icon, String label, Runnable action) { this(icon, label, action, null, MenuGeometry.Kind.CATEGORY); }
        public Button(String icon, String label, Runnable action, Runnable alternate) { this(icon, label, action, alternate, MenuGeometry.Kind.CATEGORY); }
        public Button as(MenuGeometry.Kind kind) { return new Button(icon, label, action, alternate, kind); }
    }

    /**
     * Per-player menu state and inventory holder. container and heads are volatile because the
     * Netty handler reads them off the main thread.
     */
    private static final class View implements InventoryHolder {
        Inventory inventory; volatile int container = -1; List<Button> buttons; Runnable back, refresh; String title, empty = "Nothing here yet"; int page; volatile Map<Integer, ItemStack> heads = Map.of();
        View(String title, List<Button> buttons, Runnable back, int page) { this.title = title; this.buttons = List.copyOf(buttons); this.back = back; this.page = page; }
        /**
         * The root layout is chosen purely by the title being "DALSALIO".
         */
        boolean root() { return title.equals("DALSALIO"); }
        int rows() { return 6; }
        /**
         * Both flags come from root button labels and select the background tiles and the
         * extra-button rectangles.
         */
        boolean quests() { return root() && buttons.stream().anyMatch(button -> button.label().equals("Quests")); }
        boolean admin() { return root() && buttons.stream().anyMatch(button -> button.label().equals("Admin")); }
        int visible() { return Math.min(6, buttons.size() - page * 6); }
        /**
         * Card geometry for the current page only, built from the kinds of at most six buttons
         * starting at page*6.
         */
        List<MenuGeometry.Card> cards() {
            return MenuGeometry.cards(buttons.subList(page * 6, Math.min(buttons.size(), page * 6 + 6)).stream().map(Button::kind).toList());
        }
        @Override public Inventory getInventory() { return inventory; }
    }

    /**
     * Paints the drawn title with the theme stored for this player.
     */
    private Component themedTitle(Player player, View view) {
        return ThemeStyle.paint(title(view), plugin.storage().theme(player.getUniqueId()));
    }

    /**
     * The whole menu is a single title component. Each element is placed horizontally with at()
     * and vertically by its font key, whose name carries the y value.
     */
    private Component title(View view) {
        if (view.root()) {
            var result = tiles("root40_" + (view.quests() ? 1 : 0) + "_" + (view.admin() ? 1 : 0), -26, 4, 4);
            for (int i = 4; i < view.buttons.size(); i++) {
                var card = MenuGeometry.rootExtra(i, view.quests(), view.admin());
                var button = view.buttons.get(i);
                int size = 18;
                // Root extras use 18-pixel icons centred vertically, so a card at y 100 with
                // height 30 gives iconY = 100 + (30-18)/2 = 106.
                int iconY = card.y() + (card.height() - size) / 2;
                var label = letters(button.label().toUpperCase(java.util.Locale.ROOT), Key.key("dalsalio:menu/ref/native6_" + (card.y() + 12)));
                var bounds = plugin.packs().registry().metrics().measure(label);
                float labelWidth = bounds.right() - bounds.left();
                // Icon, a 5-pixel gap and the label are centred as one group. With centerX 100 and
                // a label 40 wide, groupX = round(100 - 63/2) = 69.
                int groupX = Math.round(card.centerX() - (size + 5 + labelWidth) / 2f);
                result = result.append(icon(button.icon(), groupX + size / 2, iconY + 2, size))
                        .append(at(label, Math.round(groupX + size + 5 - bounds.left()) - 8));
            }
            return TextCompat.shadow(result.color(TextColor.color(0xFFFFFF)), 0);
        }
        // Adds "page/total" when there are more than six buttons, with total rounded up: 13
        // buttons on page 1 give "TITLE 2/3".
        String heading = view.title.toUpperCase(java.util.Locale.ROOT) + (view.buttons.size() > 6 ? " " + (view.page + 1) + "/" + ((view.buttons.size() + 5) / 6) : "");
        Component result = tiles("shell", 0, 4, 4).append(words(heading, 88, 5, 9, 118, 1));
        // One label size for all cards: 6, or 5 if any line of any label is wider than its card
        // width minus 10.
        int labelSize = 6;
        var measure = plugin.packs().registry().metrics();
        for (var card : view.cards()) for (String label : view.buttons.get(view.page * 6 + card.index()).label().split("\n"))
            if (measure.measure(letters(label, Key.key("dalsalio:menu/ref/native6_82"))).advance() > card.width() - 10) labelSize = 5;
        for (var card : view.cards()) {
            var button = view.buttons.get(view.page * 6 + card.index());
            int centerX = card.centerX();
            // Card backgrounds are tiled from 57-pixel glyphs, rounded up. A 100 by 60 card needs
            // (100+56)/57 = 2 columns and (60+56)/57 = 2 rows.
            result = result.append(tiles("card_" + card.width() + "_" + card.height() + "_y" + card.y(), card.x(), (card.width() + 56) / 57,
                    (card.height() + 56) / 57));
            // Head icons are not drawn here; they appear as real items through the handler.
            if (!button.icon().startsWith("head:")) result = result.append(icon(MenuIcons.resolve(view.title, button.icon(), button.label()), centerX, card.iconY(), card.iconSize()));
            result = result.append(cardLabel(button.label(), card, labelSize));
        }
        if (view.buttons.isEmpty()) result = result.append(words(view.empty, 88, 101, 6, 140, 2));
        if (view.back != null) result = result.append(navPlate(18)).append(navigation("back", "Back", 18, 40, 198));
        // Page arrows and the divider appear only with more than six buttons. An arrow with no
        // page in its direction is still drawn, in a dim colour.
        if (view.buttons.size() > 6) result = result.append(navPlate(68))
                .append(pageArrow("back", 78, view.page > 0))
                .append(words("|", 88, 202, 6, 4, 1).color(TextColor.color(0x697477)))
                .append(pageArrow("next", 98, view.buttons.size() > (view.page + 1) * 6));
        result = result.append(navPlate(118)).append(navigation("close", "Close", 118, 40, 198));
        return TextCompat.shadow(result.color(TextColor.color(0xFDFEFC)), 0);
    }

    /**
     * Lays out a rows-by-width grid of glyphs 57 pixels apart. Row r, column c uses codepoint
     * 0xEC00 + r*4 + c in row r's font, so tiles stay distinct only for widths up to 4.
     */
    private Component tiles(String prefix, int x, int width, int rows) {
        Component result = Component.empty();
        for (int row = 0; row < rows; row++) for (int column = 0; column < width; column++)
            result = result.append(at(LegacyText.font(Component.text((char) (0xEC00 + row * 4 + column)),
                    Key.key("dalsalio:menu/ref/" + prefix + "_" + row)), x + column * 57 - 8));
        return result;
    }

    private Component navPlate(int y) {
        return at(LegacyText.font(Component.text('\ued00'), Key.key("dalsalio:menu/ref/nav")), y - 8);
    }

    private Component pageArrow(String action, int slotX, boolean active) {
        return centeredIcon(LegacyText.font(Component.text('\ued00'), Key.key("dalsalio:menu/ref/nav_" + action)), slotX)
                .color(TextColor.color(active ? 0xFDFEFC : 0x596166));
    }

    /**
     * Moves right by xOffset, emits the glyph as returned by neutral, then moves back by the same
     * amount, so elements can be appended in any order from a shared origin.
     */
    private Component at(Component glyph, int xOffset) {
        return SpaceUtil.space(xOffset).append(plugin.packs().registry().metrics().neutral(glyph)).append(SpaceUtil.space(-xOffset));
    }

    /**
     * Picks a glyph by asset prefix. theme: and atlas: names index fixed lists and fall back to
     * index 0 when absent, so "atlas:quests" gives 0xEE01. ui: and marker: names select a font by
     * name. Five plain category names are left-aligned at centerX - size/2 instead of being
     * measured, and anything else uses HudMenu.iconIndex.
     */
    private Component icon(String asset, int centerX, int y, int size) {
        if (asset.startsWith("theme:")) return centeredIcon(LegacyText.font(Component.text((char) (0xEE40 + Math.max(0,
                List.of("original", "frostbound", "wildwood", "inferno", "astral", "corsair", "themes").indexOf(asset.substring(6))))),
                Key.key("dalsalio:menu/themes_" + size + "_" + y)), centerX);
        if (asset.startsWith("atlas:")) return centeredIcon(LegacyText.font(Component.text((char) (0xEE00 + Math.max(0,
                List.of("customization", "quests", "admin", "player", "party", "minimap", "navigation", "accepted", "search",
                "permissions", "inventory", "teleport", "grant", "deny", "reset", "quest_settings").indexOf(asset.substring(6))))),
                Key.key("dalsalio:menu/ref/atlas41_" + size + "_" + y)), centerX);
        if (asset.startsWith("ui:")) return centeredIcon(LegacyText.font(Component.text('\ued00'),
                Key.key("dalsalio:menu/ref/symbol/" + asset.substring(3) + "_" + size + "_" + y)), centerX);
        if (java.util.Set.of("party", "map", "hud", "gps", "party_hud").contains(asset))
            return at(LegacyText.font(Component.text('\ued00'),
                    Key.key("dalsalio:menu/ref/category_" + asset + "_" + size + "_" + y)), centerX - size / 2 - 8);
        if (asset.startsWith("marker:")) {
            // "!" is not allowed in an Adventure key value, so the "quest_!" form is renamed
            // before the key is built.
            Key key = Key.key("dalsalio:menu/ref/marker/" + asset.substring(7).replace("quest_!", "quest_exclamation") + "_" + size + "_" + y);
            var marker = LegacyText.font(Component.text('\uea40'), key);
            return at(marker, centerX - 8 - Math.round(plugin.packs().registry().metrics().measure(marker).center()));
        }
        return centeredIcon(LegacyText.font(Component.text((char) (0xEA00 + HudMenu.iconIndex(asset))),
                Key.key("dalsalio:menu/ref/icon" + size + "_" + y)), centerX);
    }

    /**
     * Offsets by the glyph's measured centre so its visual middle, not its left edge, lands on
     * centerX.
     */
    private Component centeredIcon(Component icon, int centerX) {
        return at(icon, centerX - 8 - Math.round(plugin.packs().registry().metrics().measure(icon).center()));
    }

    /**
     * Centres the icon, a 3-pixel gap and the text as one group inside a plate starting at
     * inventoryX. With plate 40, icon width 8 and text width 20, the group starts at inventoryX +
     * (40-8-3-20)/2 = inventoryX + 4.5, rounded when placed.
     */
    private Component navigation(String action, String label, int inventoryX, int plateWidth, int y) {
        var metrics = plugin.packs().registry().metrics();
        var icon = LegacyText.font(Component.text('\ued00'), Key.key("dalsalio:menu/ref/nav_" + action));
        var text = letters(label, Key.key("dalsalio:menu/ref/native6_" + (y + 4)));
        var iconBounds = metrics.measure(icon);
        var textBounds = metrics.measure(text);
        float iconWidth = iconBounds.right() - iconBounds.left();
        float groupX = inventoryX + (plateWidth - iconWidth - 3f - (textBounds.right() - textBounds.left())) / 2f;
        return at(icon, Math.round(groupX - iconBounds.left()) - 8)
                .append(at(text, Math.round(groupX + iconWidth + 3f - textBounds.left()) - 8));
    }

    private static Component letters(String value, Key key) {
        return LegacyText.font(Component.text(value), key);
    }

    private Component cardLabel(String value, MenuGeometry.Card card, int labelSize) {
        var metrics = plugin.packs().registry().metrics();
        int limit = card.width() - 10;
        // With more than one part, the last part (stripped) becomes the status line and the rest
        // are joined with spaces. Plain labels wrap to two lines. Labels with a status get one
        // text line plus the status line, and drop to size 5 when that text does not fit.
        String[] parts = value.split("\n", -1);
        String status = parts.length > 1 ? parts[parts.length - 1].strip() : null;
        String text = status == null ? value : String.join(" ", java.util.Arrays.copyOf(parts, parts.length - 1));
        int size = labelSize;
        if (status != null && metrics.measure(letters(text, Key.key("dalsalio:menu/ref/native" + size + "_82"))).advance() > limit) size = 5;
        Key key = Key.key("dalsalio:menu/ref/native" + size + "_82");
        List<String> lines = wrapLabel(text, key, limit, status == null ? 2 : 1);
        if (status != null) lines.add(wrapLabel(status, key, limit, 1).get(0));
        int lineHeight = size + 2;
        // The block starts at labelY - 3 but is raised so its bottom stays 6 pixels inside the
        // card. Card y 20, height 60, size 6 and two lines give maxY = 20+60-6-(6+8) = 60.
        int maxY = card.y() + card.height() - 6 - (size + (lines.size() - 1) * lineHeight);
        int firstY = Math.min(card.labelY() - 3, maxY);
        Component result = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Lines reading on, off or selected, in any case, get a status colour and are
            // uppercased; all others keep the default colour.
            int color = switch (line.toLowerCase(java.util.Locale.ROOT)) {
                case "on" -> 0x55DF79;
                case "off" -> 0xFF6666;
                case "selected" -> 0x40DDD4;
                default -> 0xFDFEFC;
            };
            if (color != 0xFDFEFC) line = line.toUpperCase(java.util.Locale.ROOT);
            var label = letters(line, Key.key("dalsalio:menu/ref/native" + size + "_" + (firstY + i * lineHeight)))
                    .color(TextColor.color(color));
            var bounds = metrics.measure(label);
            result = result.append(at(label, card.centerX() - 8 - Math.round(bounds.center())));
        }
        return result;
    }

    /**
     * Greedy wrap on runs of spaces: a word joins the current line while the joined text fits, and
     * the first word of a line is always taken even if too wide. At most limit lines are kept. Any
     * kept line that is too wide, and the last kept line when lines were cut, is shortened one
     * character at a time until it fits with ".." appended.
     */
    private List<String> wrapLabel(String value, Key key, int width, int limit) {
        var metrics = plugin.packs().registry().metrics();
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : value.split(" +")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (line.isEmpty() || metrics.measure(letters(next, key)).advance() <= width) { line = next; continue; }
            lines.add(line);
            line = word;
        }
        lines.add(line);
        boolean hidden = lines.size() > limit;
        if (hidden) lines = new ArrayList<>(lines.subList(0, limit));
        for (int i = 0; i < lines.size(); i++) {
            String text = lines.get(i);
            boolean needsEllipsis = metrics.measure(letters(text, key)).advance() > width || (hidden && i == limit - 1);
            if (needsEllipsis) {
                while (!text.isEmpty() && metrics.measure(letters(text + "..", key)).advance() > width)
                    text = text.substring(0, text.length() - 1);
                text += "..";
            }
            lines.set(i, text);
        }
        return lines;
    }

    private Component words(String value, int x, int y, int size, int width, int limit) {
        return words(value, x, y, size, width, limit, false);
    }

    /**
     * Size 9 maps to the size-7 font with the _5 key and never shrinks. Other sizes drop to 5 if
     * any "\n"-separated line is wider than width.
     */
    private Component words(String value, int x, int y, int size, int width, int limit, boolean centered) {
        var metrics = plugin.packs().registry().metrics();
        int labelSize = size == 9 ? 7 : size;
        Key key = Key.key("dalsalio:menu/ref/native" + labelSize + (labelSize == 7 ? "_5" : "_82"));
        List<String> lines = new ArrayList<>();
        if (size != 9)
            for (String explicit : value.split("\n")) if (metrics.measure(letters(explicit, key)).advance() > width) { labelSize = 5; break; }
        key = Key.key("dalsalio:menu/ref/native" + labelSize + (labelSize == 7 ? "_5" : "_82"));
        // Each explicit line wraps on single spaces, and a single word wider than width is cut and
        // given "..". Empty explicit lines still yield an empty entry.
        for (String explicit : value.split("\n", -1)) { String line = ""; for (String word : explicit.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (metrics.measure(letters(next, key)).advance() <= width) { line = next; continue; }
            if (!line.isEmpty()) { lines.add(line); line = ""; }
            if (metrics.measure(letters(word, key)).advance() > width) { String trimmed = word; while (!trimmed.isEmpty() && metrics.measure(letters(trimmed + "..", key)).advance() > width) trimmed = trimmed.substring(0, trimmed.length() - 1); word = trimmed + ".."; }
            line = word;
        }
        lines.add(line.strip());
        }
        // Lines sit 8 pixels apart. Centred text is raised by half the block height, so two lines
        // move y up by (16-2)/2 = 7.
        if (centered) y -= (Math.min(limit, lines.size()) * 8 - 2) / 2;
        Component result = Component.empty();
        for (int line = 0; line < Math.min(limit, lines.size()); line++) {
            String text = lines.get(line).strip();
            // Only limit lines are drawn; when more exist, the last drawn line is shortened and
            // ends with "..".
            if (line == limit - 1 && lines.size() > limit) { String trimmed = text; while (!trimmed.isEmpty() && metrics.measure(letters(trimmed + "..", key)).advance() > width) trimmed = trimmed.substring(0, trimmed.length() - 1); text = trimmed + ".."; }
            var glyph = letters(text, Key.key("dalsalio:menu/ref/native" + labelSize + "_" + (y + line * 8)));
            result = result.append(at(glyph, x - 8 - Math.round(metrics.measure(glyph).center())));
        }
        return result;
    }

}
