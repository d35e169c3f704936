/*
 * Builds every page of the player menu as lists of GraphicalHudMenu buttons, each holding a
 * callback that either opens another page or changes a setting and then rebuilds its own page.
 * Most pages first check a permission through HudAccess, read current values from storage, the
 * minimap or the party service, and hand the buttons to the graphical menu together with a back
 * callback. Text entry closes the inventory, keeps a pending Input per player and takes the next
 * chat line, which is then handled on the main thread. Marker creation keeps a per-player Draft
 * across several pages until the marker is created or the player quits.
 */
package sk.dalsalio.hud.menu;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.compat.HudAttributes;
import sk.dalsalio.hud.theme.HudTheme;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapScreenPosition;
import sk.dalsalio.minimap.map.MinimapShape;
import sk.dalsalio.minimap.map.MinimapSize;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.icon.MarkerIcons;
import sk.dalsalio.minimap.map.marker.MarkerCategory;
import sk.dalsalio.minimap.map.marker.MarkerMinimapLayer;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;
import sk.dalsalio.minimap.menu.EnomapMenuListener;
import sk.dalsalio.minimap.quest.BetonQuestMarkers;
import sk.dalsalio.minimap.radar.RadarCategory;
import sk.dalsalio.partyhud.patch.FriendRequestBridge;

/**
 * Registers itself as a listener in the constructor, so close() must be called to unregister it
 * and to drop all pending inputs and drafts.
 */
public final class HudMenu implements Listener {
    private final DalsalioHUD plugin;
    private final GraphicalHudMenu graphical;
    private final HudAdminMenu admin;
    /**
     * Concurrent because the async chat handler reads it off the main thread, while ask(), the
     * timeout task and the quit handler write it on the main thread.
     */
    private final Map<UUID, Input> inputs = new ConcurrentHashMap<>();
    /**
     * Plain map: drafts are only touched from menu callbacks and the quit handler, which run on
     * the main thread.
     */
    private final Map<UUID, Draft> drafts = new HashMap<>();

    public HudMenu(DalsalioHUD plugin) {
        this.plugin = plugin;
        this.graphical = new GraphicalHudMenu(plugin);
        this.admin = new HudAdminMenu(plugin, this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Closes the admin menu before clearing local state and the graphical menu, and unregisters
     * this listener last so no chat or quit event arrives after the maps are cleared.
     */
    public void close() {
        admin.close();
        inputs.clear();
        drafts.clear();
        graphical.close();
        HandlerList.unregisterAll(this);
    }

    public boolean graphicalOpen(Player player) {
        return graphical.isOpen(player);
    }

    public boolean inputOpen(Player player) {
        return inputs.containsKey(player.getUniqueId());
    }

    /**
     * Stops silently when the permission check fails or the trade service is absent, but tells the
     * player when trading is only switched off in the config, where it defaults to enabled.
     */
    public void trading(Player player) {
        if (!HudAccess.check(player, "dalsalio.trade.use") || plugin.trades() == null) return;
        if (!plugin.cfg().getBoolean("trading.enabled", true))
            { player.sendMessage(Component.text("Trading is disabled.", NamedTextColor.RED)); return; }

        page(player, "Trading", List.of(
                button("ui:members", "Party players", () -> tradePlayers(player, true)),
                button("ui:player", "Online players", () -> tradePlayers(player, false))), () -> open(player));
    }

    /**
     * Lists nearby players and then NPC targets. With partyOnly, each candidate must be a member
     * of the player's party, and having no party hides every entry.
     */
    public void tradePlayers(Player player, boolean partyOnly) {
        if (!HudAccess.check(player, "dalsalio.trade.use") || plugin.trades() == null) return;
        var party = plugin.getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        for (var target : plugin.trades().nearby(player)) {
            if (partyOnly && (party == null || !party.isMember(target.getUniqueId()))) continue;
            var targetId = target.getUniqueId();
            // Captures only the UUID, so the click handler looks the player up again at click time
            // instead of holding on to the Player object.
            buttons.add(button("head:" + targetId, target.getName(), () -> {
                // The party is read again on click because membership can change while the page is
                // open; a target who is no longer a member just rebuilds the party list.
                var current = plugin.getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
                if (partyOnly && (current == null || !current.isMember(targetId))) {
                    tradePlayers(player, true);
                    return;
                }
                // A sent request closes the inventory, while a refused request rebuilds the list
                // so it reflects the current nearby players.
                if (plugin.trades().sendRequest(player, Bukkit.getPlayer(targetId)))
                    player.closeInventory();
                else tradePlayers(player, partyOnly);
            }));
        }
        for (var target : NpcSocialMenus.targets(plugin, player)) {
            if (partyOnly && (party == null || !party.isMember(target.npc().getUniqueId()))) continue;
            buttons.add(button("head:" + target.npc().getUniqueId(), target.npc().getName() + "\nNPC",
                    () -> NpcSocialMenus.request(plugin, player, target, true)));
        }
        // The empty-list text separates having no party from having nobody in range; the cast
        // truncates the distance, so 32.7 shows as 32 blocks.
        var message = partyOnly && party == null ? "You are not in a party"
                : "No players within " + (int) plugin.trades().maxDistance() + " blocks";
        graphical.open(player, partyOnly ? "Trade - Party" : "Trade - Online", buttons,
                () -> trading(player), message, () -> tradePlayers(player, partyOnly));
    }

    /**
     * Maps icon names to fixed slot indices. Any unknown name falls back to 5, the same index as
     * "settings".
     */
    static int iconIndex(String icon) {
        return switch (icon) {
            case "hud" -> 0; case "map" -> 1; case "party" -> 2; case "effects" -> 3;
            case "markers" -> 4; case "settings" -> 5; case "friends" -> 6; case "back" -> 7;
            case "save" -> 8; case "close" -> 9; case "add" -> 10; case "minus" -> 11;
            case "edit" -> 12; case "unlock" -> 13; case "lock" -> 14; default -> 5;
        };
    }

    private GraphicalHudMenu.Button button(String icon, String label, Runnable action) {
        return new GraphicalHudMenu.Button(icon, label, action);
    }

    private GraphicalHudMenu.Button action(String icon, String label, Runnable action) {
        // Marks the button as an action kind rather than a plain navigation button.
        return button(icon, label, action).as(MenuGeometry.Kind.ACTION);
    }

    private void page(Player player, String title, List<GraphicalHudMenu.Button> buttons, Runnable back) {
        graphical.open(player, title, buttons, back);
    }

    /**
     * The last argument is the page's own rebuild callback; every caller passes a lambda that
     * reopens the same page.
     */
    private void livePage(Player player, String title, List<GraphicalHudMenu.Button> buttons,
                          Runnable back, Runnable previous) {
        graphical.open(player, title, buttons, back, "Nothing here yet", previous);
    }

    /**
     * Preferences read through this helper default to true when nothing is stored.
     */
    private boolean pref(Player player, String key) {
        return plugin.storage().preference(player.getUniqueId(), key, true);
    }

    private String state(boolean on) {
        return on ? "On" : "Off";
    }

    private GraphicalHudMenu.Button toggle(String icon, String title, boolean on, Runnable action) {
        return button(icon, title + "\n" + state(on), action)
                .as(MenuGeometry.Kind.TOGGLE);
    }

    /**
     * Writes the inverse of the current value and then runs refresh, so the rebuilt page shows the
     * new state.
     */
    private void setPref(Player player, String key, Runnable refresh) {
        plugin.storage().setPreference(player.getUniqueId(), key, !pref(player, key));
        refresh.run();
    }

    // ---------- root ----------

    public void open(Player p) {
        // Removing any pending input here stops an old chat prompt from capturing the player's
        // next message once they are back in the main menu.
        if (!HudAccess.check(p, "dalsalio.menu.use")) return;
        inputs.remove(p.getUniqueId());
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        buttons.add(button("party", "Party", () -> party(p)));
        buttons.add(button("map", "Minimap", () -> map(p)));
        buttons.add(button("hud", "HUD", () -> hud(p)));
        buttons.add(button("gps", "GPS", () -> gps(p)));
        buttons.add(action("ui:trading", "Trading", () -> trading(p)));
        // The quest entry is added only when the BetonQuest plugin is enabled and its bridge
        // exists; the admin entry needs an extra permission.
        if (hasQuests()) buttons.add(action("atlas:quests", "Quests", () -> quests(p)));
        buttons.add(action("atlas:customization", "Customization", () -> customization(p)));
        if (HudAccess.has(p, "dalsalio.hud.admin"))
            buttons.add(action("atlas:admin", "Admin", () -> admin.open(p)));
        // Passes a null back callback because the root page has no parent.
        page(p, "DALSALIO", buttons, null);
    }

    private boolean hasQuests() {
        return Bukkit.getPluginManager().isPluginEnabled("BetonQuest") && plugin.betonQuest() != null;
    }

    public void customization(Player p) {
        page(p, "Customization", List.of(
                button("atlas:player", "Player", () -> playerCustom(p)),
                button("atlas:party", "Party", () -> partyPanel(p)),
                button("atlas:minimap", "Minimap", () -> mapCustom(p)),
                button("atlas:navigation", "Navigation", () -> navigationCustom(p)),
                button("theme:themes", "Themes", () -> themes(p)),
                button("settings", "Hotbar", () -> interfaceCustom(p))), () -> open(p));
    }

    public void interfaceCustom(Player p) {
        if (!HudAccess.check(p, "dalsalio.hud.use")) return;
        // The stored flag chooses between the themed and the vanilla hotbar. The renderer
        // refreshes the theme right after the flag is flipped, so the change shows at once.
        var key = "themed-hotbar";
        page(p, "Hotbar", List.of(button("settings",
                "Hotbar\n" + (pref(p, key) ? "Theme" : "Vanilla"),
                () -> {
                    plugin.storage().setPreference(p.getUniqueId(), key, !pref(p, key));
                    plugin.renderer().refreshTheme(p);
                    interfaceCustom(p);
                }).as(MenuGeometry.Kind.TOGGLE)), () -> customization(p));
    }

    /**
     * Marks the stored theme as Selected. Choosing a theme goes through the API's setting call
     * instead of storage directly, and then the list is rebuilt.
     */
    public void themes(Player p) {
        if (!HudAccess.check(p, "dalsalio.hud.use")) return;
        var current = plugin.storage().theme(p.getUniqueId());
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        for (var theme : HudTheme.values()) {
            buttons.add(button("theme:" + theme.id(), theme.title() + (theme == current ? "\nSelected" : ""), () -> {
                plugin.api().setSetting(p, "hud.theme", theme.id());
                themes(p);
            }));
        }
        page(p, "Themes", buttons, () -> customization(p));
    }

    /**
     * Refresh avatar runs the enohud command handler directly with the "avatarrefresh" argument,
     * as if the player had typed it.
     */
    public void playerCustom(Player p) {
        if (!HudAccess.check(p, "dalsalio.hud.use")) return;
        livePage(p, "Player display", List.of(
                toggle("hud", "Show HUD", pref(p, "hud"),
                        () -> setPref(p, "hud", () -> playerCustom(p))),
                button("effects", "Effects", () -> effects(p)),
                action("edit", "Refresh avatar",
                        () -> plugin.hudCommand().onCommand(p, plugin.getCommand("enohud"), "enohud",
                                new String[]{"avatarrefresh"}))),
                () -> customization(p), () -> playerCustom(p));
    }

    public void navigationCustom(Player p) {
        // Returns without a message when the GPS module is missing; both buttons open pages owned
        // by that module.
        if (!HudAccess.check(p, "dalsalio.gps.use") || plugin.gps() == null) return;
        page(p, "Navigation display", List.of(
                button("atlas:navigation", "HUD options", () -> plugin.gps().gui().openOptions(p)),
                button("gps", "Navigation mode", () -> plugin.gps().gui().openMode(p))),
                () -> customization(p));
    }

    // ---------- player ----------

    public void hud(Player p) {
        if (!HudAccess.check(p, "dalsalio.hud.use")) return;
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        // The first button shows only data and has no action. Health is rounded up and max health
        // is truncated, so 7.2 of 20.0 reads "HP 8/20".
        buttons.add(button("head:" + p.getUniqueId(),
                p.getName() + "\nHP " + (int) Math.ceil(p.getHealth()) + "/"
                        + (int) p.getAttribute(HudAttributes.MAX_HEALTH).getValue(), null));
        // The Character entry appears when at least one of the spells or class commands is
        // registered.
        if (Bukkit.getPluginCommand("spells") != null || Bukkit.getPluginCommand("class") != null)
            buttons.add(button("atlas:player", "Character", () -> character(p)));
        page(p, "Player", buttons, () -> open(p));
    }

    // ---------- quests and navigation ----------

    public void quests(Player p) {
        if (!hasQuests()) return;
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        buttons.add(button("atlas:accepted", "Accepted quests", () -> plugin.gps().gui().openQuestRoutes(p)));
        // The quest log toggle reads its stored preference, falling back to the config default.
        // The click flips the same value with the same fallback, so the first toggle inverts the
        // default.
        if (plugin.cfg().getBoolean("quest-log.enabled", true)) buttons.add(toggle("atlas:quests", "Quest log",
                plugin.storage().preference(p.getUniqueId(), "quest-log",
                        plugin.cfg().getBoolean("quest-log.default-visible", true)), () -> {
            // The permission is checked at click time, not when the page is built, so the toggle
            // is visible even to players without it.
            HudAccess.require(p, "dalsalio.hud.questlog");
            plugin.storage().setPreference(p.getUniqueId(), "quest-log",
                    !plugin.storage().preference(p.getUniqueId(), "quest-log",
                            plugin.cfg().getBoolean("quest-log.default-visible", true)));
            quests(p);
        }));
        if (plugin.cfg().getBoolean("quest-log.enabled", true))
            buttons.add(button("ui:size", "Quest log size\n"
                    + plugin.storage().questLogSize(p.getUniqueId()) + "%", () -> questLogSize(p)));
        if (plugin.cfg().getBoolean("conversations.enabled", true)) buttons.add(toggle("atlas:quest_settings", "NPC dialogues",
                plugin.storage().preference(p.getUniqueId(), "conversations",
                        plugin.cfg().getBoolean("conversations.default-visible", true)), () -> {
            HudAccess.require(p, "dalsalio.hud.conversations");
            plugin.storage().setPreference(p.getUniqueId(), "conversations",
                    !plugin.storage().preference(p.getUniqueId(), "conversations",
                            plugin.cfg().getBoolean("conversations.default-visible", true)));
            quests(p);
        }));
        buttons.add(toggle("marker:quest_questionmark", "Quest markers", pref(p, "betonquest-markers"), () -> {
            HudAccess.require(p, "dalsalio.minimap.quests");
            plugin.storage().setPreference(p.getUniqueId(), "betonquest-markers",
                    !pref(p, "betonquest-markers"));
            // Quest markers are refreshed only when the marker integration exists, but the
            // preference is stored either way.
            var markers = BetonQuestMarkers.get();
            if (markers != null) markers.refresh(p);
            quests(p);
        }));
        // Stop tracking appears when the quest log tracks something for the player or GPS
        // navigation is active. In both cases it stops navigation with the reason "manual".
        if (plugin.gps() != null && ((plugin.betonQuest().questLog() != null && plugin.betonQuest().questLog().tracking(p))
                || plugin.gps().navigation().hasActiveNavigation(p)))
            buttons.add(action("close", "Stop tracking", () -> {
                plugin.gps().navigation().stopNavigation(p, "manual");
                quests(p);
            }));
        page(p, "Quests", buttons, () -> open(p));
    }

    private void questLogSize(Player p) {
        if (!HudAccess.check(p, "dalsalio.hud.questlog")) return;
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        // Offers four fixed percentages and marks the one that matches the stored size exactly.
        for (var size : new int[]{50, 75, 100, 125}) buttons.add(action("ui:size",
                size + "%" + (plugin.storage().questLogSize(p.getUniqueId()) == size ? "\nSelected" : ""), () -> {
            plugin.storage().setQuestLogSize(p.getUniqueId(), size);
            questLogSize(p);
        }));
        page(p, "Quest log size", buttons, () -> quests(p));
    }

    public void effects(Player p) {
        if (!HudAccess.check(p, "dalsalio.hud.effects")) return;
        page(p, "Effects", List.of(toggle("effects", "Icons and timers", pref(p, "effects"),
                        () -> setPref(p, "effects", () -> effects(p)))),
                () -> playerCustom(p));
    }

    public void character(Player p) {
        if (!HudAccess.check(p, "dalsalio.hud.use")) return;
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        // Each pair is a label and a command name. A button is shown only for commands registered
        // on the server, and a click runs the command as the player.
        for (var item : List.of(new String[]{"Class", "class"}, new String[]{"Spells", "spells"},
                new String[]{"Talents", "talents"}, new String[]{"Stats", "stats"},
                new String[]{"Race", "race"}))
            if (Bukkit.getPluginCommand(item[1]) != null)
                buttons.add(button("effects", item[0], () -> p.performCommand(item[1])));
        page(p, "Character", buttons, () -> open(p));
    }

    // ---------- minimap ----------

    public void map(Player p) {
        if (!HudAccess.check(p, "dalsalio.minimap.use")) return;
        page(p, "Minimap", List.of(action("map", "Fullscreen", () -> plugin.mapCommand(p, "fullscreen")),
                        button("markers", "Markers", () -> markers(p))), () -> open(p));
    }

    public void mapCustom(Player p) {
        if (!HudAccess.check(p, "dalsalio.minimap.use")) return;
        page(p, "Minimap display", List.of(
                button("map", "Display", () -> mapDisplay(p)),
                button("settings", "Map layout", () -> mapLayout(p)),
                button("edit", "Appearance", () -> appearance(p)),
                button("effects", "Mob tracking", () -> radar(p)),
                button("markers", "Marker display", () -> markerDisplay(p)),
                button("save", "Presets", () -> presets(p))), () -> customization(p));
    }

    private void mapDisplay(Player p) {
        // The minimap is read once, so every toggle on this page acts on the state it had when the
        // page was built. Each click rebuilds the page to pick up the new state.
        var minimap = plugin.getPlayerMinimap(p);
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        // Showing or hiding the map goes through the map command, and coordinate or combat zoom
        // toggles appear only while a map exists.
        buttons.add(toggle("map", "Show map", minimap != null, () -> {
            plugin.mapCommand(p, minimap == null ? "enable" : "disable");
            mapDisplay(p);
        }));
        if (minimap != null) {
            buttons.add(toggle("markers", "Coordinates", minimap.coordinatesEnabled(), () -> {
                minimap.coordinatesEnabled(!minimap.coordinatesEnabled());
                changed(p, minimap);
                mapDisplay(p);
            }));
            buttons.add(toggle("effects", "Combat zoom", minimap.combatZoomEnabled(), () -> {
                minimap.combatZoomEnabled(!minimap.combatZoomEnabled());
                changed(p, minimap);
                mapDisplay(p);
            }));
        }
        livePage(p, "Map display", buttons, () -> mapCustom(p), () -> mapDisplay(p));
    }

    /**
     * Turns the map on when the player has none and reads it again; the result can still be null,
     * and callers then return without opening a page.
     */
    private Minimap requireMap(Player p) {
        var minimap = plugin.getPlayerMinimap(p);
        if (minimap == null) { plugin.mapCommand(p, "enable"); minimap = plugin.getPlayerMinimap(p); }
        return minimap;
    }

    /**
     * Respawns the map display first so the change is visible, then queues the changed map to be
     * saved.
     */
    private void changed(Player p, Minimap minimap) {
        minimap.respawn(plugin.minimap());
        plugin.minimap().queueMinimapSave(minimap);
    }

    public void mapLayout(Player p) {
        if (!HudAccess.check(p, "dalsalio.minimap.use")) return;
        var minimap = requireMap(p);
        if (minimap == null) return;
        // The zoom label array lists values in reverse order to the picker. Zoom level 0 reads
        // "Farthest" and selects picker index 2 - 0 = 2; choosing "Near" (index 0) stores level 2
        // - 0 = 2, which the label array shows as "Near".
        page(p, "Map layout", List.of(
                button("map", "Zoom\n" + new String[]{"Farthest", "Far", "Near"}[minimap.zoomLevel()], () ->
                        select(p, "Map zoom", new String[]{"Near", "Far", "Farthest"},
                                2 - minimap.zoomLevel(), index -> { minimap.zoomLevel(2 - index); changed(p, minimap); },
                                () -> mapLayout(p))),
                button("map", "Map size\n" + SIZES[minimap.size().ordinal()], () ->
                        select(p, "Map size", SIZES, minimap.size().ordinal(),
                                index -> { minimap.size(MinimapSize.values()[index]); changed(p, minimap); },
                                () -> mapLayout(p))),
                button("map", "Shape\n"
                        + (minimap.shape() == MinimapShape.CIRCLE ? "Circle" : "Square"), () ->
                        select(p, "Shape", new String[]{"Circle", "Square"},
                                minimap.shape() == MinimapShape.CIRCLE ? 0 : 1,
                                index -> { minimap.shape(index == 0 ? MinimapShape.CIRCLE : MinimapShape.SQUARE);
                                    // Picker index 0 stands for Circle and 1 for Square. The same
                                    // two-way mapping is used for Left and Right below.
                                    changed(p, minimap); }, () -> mapLayout(p))),
                button("settings", "Position\n"
                        + (minimap.screenPosition() == MinimapScreenPosition.LEFT ? "Left" : "Right"), () ->
                        select(p, "Position", new String[]{"Left", "Right"},
                                minimap.screenPosition() == MinimapScreenPosition.LEFT ? 0 : 1,
                                index -> { minimap.screenPosition(index == 0 ? MinimapScreenPosition.LEFT : MinimapScreenPosition.RIGHT);
                                    changed(p, minimap); }, () -> mapLayout(p)))), () -> mapCustom(p));
    }

    /**
     * Shows one action button per value and marks the current index. The result consumer runs at
     * once on a click, and the picker is rebuilt with the clicked index as current. A current of
     * -1 marks nothing.
     */
    private void select(Player p, String title, String[] values, int current, IntConsumer result, Runnable back) {
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        for (var i = 0; i < values.length; i++) {
            final int value = i;
            // The selected row uses the "save" icon and the others "settings", so the choice
            // stands out without reading labels.
            buttons.add(button(i == current ? "save" : "settings", values[i] + (i == current ? "\nSelected" : ""), () -> {
                result.accept(value);
                select(p, title, values, value, result, back);
            }).as(MenuGeometry.Kind.ACTION));
        }
        page(p, title, buttons, back);
    }

    public void appearance(Player p) {
        if (!HudAccess.check(p, "dalsalio.minimap.use")) return;
        var minimap = requireMap(p);
        if (minimap == null) return;
        // The frame picker puts "Follow HUD theme" ahead of the FRAMES entries, so every index
        // after it is shifted by one. Style 2 (Corsair) preselects index 3, and choosing index 3
        // stores frameStyle 2.
        page(p, "Appearance", List.of(
                button("edit", "Frame style\n" + (minimap.frameFollowsTheme()
                                ? "HUD theme" : FRAMES[minimap.frameStyle()]), () ->
                        select(p, "Frame style", FRAME_CHOICES,
                                minimap.frameFollowsTheme() ? 0 : minimap.frameStyle() + 1,
                                index -> { if (index == 0) minimap.frameFollowsTheme(true);
                                    else minimap.frameStyle(index - 1); changed(p, minimap); },
                                () -> appearance(p))),
                button("map", "Map colors\n" + LIGHT[minimap.colorProfile()], () ->
                        select(p, "Map colors", LIGHT, minimap.colorProfile(),
                                index -> { minimap.colorProfile(index); changed(p, minimap); },
                                () -> appearance(p)))), () -> mapCustom(p));
    }

    public void presets(Player p) {
        if (!HudAccess.check(p, "dalsalio.minimap.use")) return;
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        // Three preset slots, each with save and load buttons that run the map preset command with
        // the slot number.
        for (var n = 1; n <= 3; n++) {
            var preset = n;
            buttons.add(action("save", "Save preset " + n, () -> {
                plugin.mapCommand(p, "preset " + preset + " save");
                presets(p);
            }));
            buttons.add(action("map", "Load preset " + n, () -> {
                plugin.mapCommand(p, "preset " + preset + " load");
                presets(p);
            }));
        }
        page(p, "Map presets", buttons, () -> mapCustom(p));
    }

    public void radar(Player p) {
        var minimap = requireMap(p);
        if (minimap == null) return;
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        buttons.add(toggle("effects", "All mobs", minimap.radarMasterEnabled(), () -> {
            minimap.radarMasterEnabled(!minimap.radarMasterEnabled());
            changed(p, minimap);
            radar(p);
        }));
        // The switch names all three radar categories without a default, so it covers every
        // RadarCategory constant. The icon is chosen separately: close for hostile, minus for
        // neutral, save for friendly.
        for (var category : RadarCategory.values())
            buttons.add(toggle(category == RadarCategory.AGGRESSIVE ? "close"
                            : category == RadarCategory.NEUTRAL ? "minus" : "save",
                    switch (category) { case AGGRESSIVE -> "Hostile";
                        case NEUTRAL -> "Neutral"; case FRIENDLY -> "Friendly / NPC"; },
                    minimap.radarEnabled(category), () -> {
                minimap.radarEnabled(category, !minimap.radarEnabled(category));
                changed(p, minimap);
                radar(p);
            }));
        page(p, "Mob tracking", buttons, () -> mapCustom(p));
    }

    // ---------- social ----------

    public void party(Player p) {
        if (!HudAccess.check(p, "dalsalio.party.use")) return;
        page(p, "Party", List.of(button("party", "Manage party", () -> partyManage(p)),
                        button("friends", "Friends", () -> friends(p)),
                        button("gps", "Find party",
                                () -> { if (plugin.gps() != null) plugin.gps().gui().openParty(p); })),
                () -> open(p));
    }

    private void partyPanel(Player p) {
        if (!HudAccess.check(p, "dalsalio.party.hud")) return;
        livePage(p, "Party HUD", List.of(
                button("settings", "Panel size\n" + displaySize(plugin.storage().partySize(p.getUniqueId())),
                        () -> partySize(p)),
                toggle("party_hud", "Show party", pref(p, "party"),
                        () -> setPref(p, "party", () -> partyPanel(p)))),
                () -> customization(p), () -> partyPanel(p));
    }

    private void partyManage(Player p) {
        var party = plugin.getPartyService().getPartyOf(p.getUniqueId()).orElse(null);
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        // A player without a party gets the create and join options; a member gets member count,
        // invite and leave instead.
        if (party == null) {
            buttons.add(action("lock", "Create private", () -> { plugin.partyCommand(p, "create"); party(p); }));
            buttons.add(action("unlock", "Create public", () -> { plugin.partyCommand(p, "create open"); party(p); }));
            buttons.add(button("party", "Join party", () -> openParties(p)));
        } else {
            buttons.add(button("party", "Members\n" + party.getMembers().size() + " players", () -> members(p)));
            buttons.add(button("add", "Invite player", () -> invite(p)));
            buttons.add(action("minus", "Leave party", () -> { plugin.partyCommand(p, "leave"); party(p); }));
        }
        // A pending invitation that has not expired adds a button to reopen its popup, but only
        // when the inviter's name can be resolved.
        plugin.party().invites().getInvite(p.getUniqueId()).filter(invite -> !invite.isExpired()).ifPresent(invite -> {
            var inviter = Bukkit.getOfflinePlayer(invite.getLeader()).getName();
            if (inviter != null) buttons.add(button("friends", "Invitation\n" + inviter,
                    () -> plugin.party().invites().showPopup(p, invite, true)));
        });
        page(p, "Manage party", buttons, () -> party(p));
    }

    private String displaySize(String size) { return Character.toUpperCase(size.charAt(0)) + size.substring(1); }

    public void partySize(Player p) {
        if (!HudAccess.check(p, "dalsalio.party.hud")) return;
        // Storage keeps lowercase names, so the current index is found in a lowercase list and the
        // chosen SIZES label is lowered before saving; for example "large" is index 2, and index 1
        // saves "medium".
        select(p, "Party size", SIZES, List.of("small", "medium", "large")
                        .indexOf(plugin.storage().partySize(p.getUniqueId())),
                index -> plugin.storage().setPartySize(p.getUniqueId(), SIZES[index].toLowerCase(Locale.ROOT)),
                () -> partyPanel(p));
    }

    public void openParties(Player p) {
        if (!HudAccess.check(p, "dalsalio.party.use")) return;
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        // Only open parties whose leader is online are listed, because joining uses the leader's
        // name in the join command.
        for (var party : plugin.getPartyService().getOpenParties()) {
            var leader = Bukkit.getPlayer(party.getLeader());
            if (leader != null) buttons.add(button("head:" + leader.getUniqueId(), leader.getName(), () -> {
                plugin.partyCommand(p, "join " + leader.getName());
                party(p);
            }));
        }
        page(p, "Open parties", buttons, () -> partyManage(p));
    }

    private void members(Player p) {
        var party = plugin.getPartyService().getPartyOf(p.getUniqueId()).orElse(null);
        // Falls back to the party page when the player has left the party while the page was open.
        if (party == null) { party(p); return; }
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        for (var id : party.getMembers()) buttons.add(button("head:" + id,
                plugin.api().member(id).name() + (id.equals(party.getLeader()) ? "\nLeader" : ""), () -> member(p, id)));
        page(p, "Party members", buttons, () -> partyManage(p));
    }

    private void member(Player p, UUID id) {
        var party = plugin.getPartyService().getPartyOf(p.getUniqueId()).orElse(null);
        var target = plugin.api().resolveMember(id);
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        buttons.add(button("head:" + id, plugin.api().member(id).name() + "\n"
                + (party != null && party.getLeader().equals(id) ? "Leader" : "Member"), null));
        // Management buttons appear only when the viewer leads the party, the target is someone
        // else and the member can be resolved. Leadership cannot be passed to an NPC member.
        if (party != null && party.getLeader().equals(p.getUniqueId()) && !id.equals(p.getUniqueId())) {
            if (target != null) {
                if (!plugin.api().member(id).npc()) buttons.add(action("party", "Make leader", () -> {
                    plugin.api().promote(p, id); members(p);
                }));
                buttons.add(action("minus", "Remove member", () -> { plugin.api().kick(p, id); members(p); }));
            }
        }
        page(p, plugin.api().member(id).name(), buttons, () -> members(p));
    }

    private void invite(Player p) {
        // Names are checked by askName before the invite command runs; the party page opens
        // afterwards whether or not the invite worked.
        askName(p, "Enter the player name to invite.", name -> { plugin.partyCommand(p, "invite " + name); party(p); }, () -> party(p));
    }

    public void gps(Player p) {
        if (!HudAccess.check(p, "dalsalio.gps.use")) return;
        if (plugin.gps() != null) plugin.gps().gui().openMain(p);
    }

    public void friends(Player p) {
        if (!HudAccess.check(p, "dalsalio.party.friends")) return;
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        buttons.add(button("add", "Add friend", () -> addFriend(p)));
        // Each incoming request opens a small page with accept and deny, which run friend commands
        // with the requester's name.
        for (var id : FriendRequestBridge.incoming(p.getUniqueId())) {
            var name = plugin.party().friends().name(id);
            buttons.add(button("friends", "Request\n" + name, () -> page(p, name, List.of(
                    action("save", "Accept", () -> { plugin.partyCommand(p, "friend accept " + name); friends(p); }),
                    action("close", "Decline", () -> { plugin.partyCommand(p, "friend deny " + name); friends(p); })),
                    () -> friends(p))));
        }
        for (var id : plugin.party().friends().getFriends(p.getUniqueId())) {
            var name = plugin.party().friends().name(id);
            var member = plugin.api().member(id);
            // NPC is checked before online state, so an NPC friend always shows "NPC".
            buttons.add(button("head:" + id, name + "\n"
                    + (member.npc() ? "NPC" : member.online() ? "Online" : "Offline"), () -> friendDetails(p, id, name)));
        }
        page(p, "Friends", buttons, () -> party(p));
    }

    private void addFriend(Player p) {
        // When no NPC targets are near, the menu skips the choice page and asks for a player name
        // right away.
        var targets = NpcSocialMenus.targets(plugin, p);
        Runnable byName = () -> askName(p, "Enter the friend name.", name ->
                { plugin.partyCommand(p, "friend add " + name); friends(p); }, () -> friends(p));
        if (targets.isEmpty()) { byName.run(); return; }
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        buttons.add(button("add", "Player name", byName));
        for (var target : targets) buttons.add(button("head:" + target.npc().getUniqueId(),
                target.npc().getName() + "\nNPC", () -> NpcSocialMenus.request(plugin, p, target, false)));
        page(p, "Add friend", buttons, () -> friends(p));
    }

    private void friendDetails(Player p, UUID id, String name) {
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        // NPC friends cannot be invited to a party, so that button is left out for them.
        if (!plugin.api().member(id).npc()) buttons.add(action("party", "Invite to party",
                () -> { plugin.partyCommand(p, "invite " + name); friends(p); }));
        buttons.add(action("minus", "Remove friend",
                () -> { plugin.party().friends().removeFriend(p.getUniqueId(), id); friends(p); }));
        page(p, name, buttons, () -> friends(p));
    }

    /**
     * Wraps ask with a pattern of 1 to 16 letters, digits or underscores. A mismatch throws, and
     * the chat handler reports the message and asks again.
     */
    private void askName(Player p, String prompt, Consumer<String> accept, Runnable back) {
        ask(p, prompt, value -> {
            if (!value.matches("[A-Za-z0-9_]{1,16}"))
                throw new IllegalArgumentException("Use 1 to 16 letters, digits or underscores.");
            accept.accept(value);
        }, back);
    }

    /**
     * Closes the inventory so the player can type, then stores the Input under their UUID,
     * replacing any earlier prompt.
     */
    void ask(Player p, String prompt, Consumer<String> accept, Runnable back) {
        p.closeInventory();
        var input = new Input(accept, back);
        inputs.put(p.getUniqueId(), input);
        p.sendMessage(Component.text(prompt + " Open chat (T). Type cancel to go back.").color(NamedTextColor.AQUA));
        // Times out after 2400 ticks, two minutes at the standard 20 ticks per second. The
        // two-argument remove clears only this exact Input, so a prompt already answered or
        // replaced by a newer one is not timed out.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (inputs.remove(p.getUniqueId(), input) && p.isOnline()) {
                p.sendMessage(Component.text("Input timed out.").color(NamedTextColor.GRAY));
                back.run();
            }
        }, 2400L);
    }

    /**
     * Runs at the lowest priority so the message is cancelled before listeners at higher
     * priorities handle it, and a typed answer never reaches public chat.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void chat(AsyncChatEvent event) {
        var id = event.getPlayer().getUniqueId();
        var input = inputs.get(id);
        if (input == null) return;
        event.setCancelled(true);
        // The text is flattened and trimmed on the chat thread, and all further work moves to the
        // main thread.
        var text = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        Bukkit.getScheduler().runTask(plugin, () -> {
            var p = event.getPlayer();
            // The two-argument remove lets only one of the answer and the timeout consume the
            // prompt. It also drops the answer if a newer prompt replaced this one.
            if (!p.isOnline() || !inputs.remove(id, input)) return;
            // The cancel words are matched after lowercasing with the root locale, and any of them
            // runs the back callback instead of the accept consumer.
            if (Set.of("cancel",
                    "zru\u0161i\u0165",
                    "zrusit").contains(text.toLowerCase(Locale.ROOT)))
                { input.back.run(); return; }
            // Any exception from validation or parsing is shown to the player, and the same prompt
            // is asked again with the same callbacks.
            try { input.accept.accept(text); }
            catch (Exception e) { error(p, e); ask(p, "Try entering the value again.", input.accept, input.back); }
        });
    }

    /**
     * Drops the player's pending prompt and draft so nothing is left over when they rejoin.
     */
    @EventHandler public void quit(PlayerQuitEvent event) {
        inputs.remove(event.getPlayer().getUniqueId());
        drafts.remove(event.getPlayer().getUniqueId());
    }

    // ---------- markers ----------

    public void markers(Player p) {
        if (!HudAccess.check(p, "dalsalio.minimap.use")) return;
        if (requireMap(p) == null) return;
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        // Each "Create marker" click starts a fresh Draft at the player's current location,
        // replacing any unfinished one.
        buttons.add(button("add", "Create marker", () -> { drafts.put(p.getUniqueId(), new Draft(p)); draft(p); }));
        buttons.add(button("markers", "My markers", () -> markerList(p)));
        page(p, "Markers", buttons, () -> map(p));
    }

    private void markerDisplay(Player p) {
        var minimap = requireMap(p);
        if (minimap == null) return;
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        buttons.add(button("settings", "Categories", () -> categories(p)));
        buttons.add(button("marker:waypoint", "Marker size\n"
                + plugin.storage().markerSize(p.getUniqueId()) + "%", () -> markerSize(p)));
        // Toggling marker scaling respawns and saves the map so the markers are drawn again at the
        // new scale.
        buttons.add(toggle("marker:home", "Scale markers", pref(p, "marker-scaling"), () -> {
            plugin.storage().setPreference(p.getUniqueId(), "marker-scaling", !pref(p, "marker-scaling"));
            changed(p, minimap);
            markerDisplay(p);
        }));
        page(p, "Marker display", buttons, () -> mapCustom(p));
    }

    private void markerSize(Player p) {
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        // Offers four fixed percentages; after storing one, the map is refreshed only when the
        // player has a map.
        for (var size : new int[]{75, 100, 125, 150}) buttons.add(action("marker:waypoint",
                size + "%" + (plugin.storage().markerSize(p.getUniqueId()) == size ? "\nSelected" : ""), () -> {
            plugin.storage().setMarkerSize(p.getUniqueId(), size);
            var minimap = plugin.getPlayerMinimap(p);
            if (minimap != null) changed(p, minimap);
            markerSize(p);
        }));
        page(p, "Marker size", buttons, () -> markerDisplay(p));
    }

    private void markerList(Player p) {
        var minimap = requireMap(p);
        if (minimap == null) return;
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        // The death location comes first when one exists, followed by each layer that passes
        // owned().
        if (minimap.getDeathPoint() != null)
            buttons.add(button("marker:death", "Death location", () -> deathMarker(p)));
        for (var e : minimap.secondaryLayers().entrySet()) if (owned(e.getKey(), e.getValue())) {
            var key = e.getKey();
            // The icon key is read from the layer's renderer, which is cast to
            // MinimapIconRenderer.
            buttons.add(button("marker:" + ((MinimapIconRenderer) e.getValue().getRenderer()).icon().key(),
                    key, () -> marker(p, key)));
        }
        page(p, "My markers", buttons, () -> markers(p));
    }

    private void deathMarker(Player p) {
        // Deletion needs a confirmation page; Keep and that page's back button both return here.
        page(p, "Death location", List.of(
                action("minus", "Delete marker", () -> page(p, "Delete death marker?", List.of(
                        action("close", "Yes, delete", () -> {
                            // Clears the stored death location before resetting the map's death
                            // point, and any exception is reported to the player.
                            try {
                                var minimap = requireMap(p);
                                plugin.minimap().playerDataStorage().clearDeathLocation(p.getUniqueId());
                                minimap.resetDeathPoint(plugin.minimap());
                                markerList(p);
                            } catch (Exception e) { error(p, e); }
                        }), action("save", "Keep marker", () -> deathMarker(p))), () -> deathMarker(p)))),
                () -> markerList(p));
    }

    /**
     * Counts as the player's marker only if the layer is a marker layer and its key is not
     * reserved, does not start with "__" and is not a public layer key. A null layer also fails
     * the instanceof test.
     */
    private static boolean owned(String key, SecondaryMinimapLayer layer) {
        return layer instanceof MarkerMinimapLayer && !Set.of("player", "death_point").contains(key)
                && !key.startsWith("__") && !EnomapMenuListener.isPublicLayerKey(key);
    }

    private String category(MarkerCategory category) {
        // Names all six categories without a default, so every MarkerCategory constant has a
        // label.
        return switch (category) {
            case GENERAL -> "General"; case HOME -> "Home"; case WARPS -> "Warps";
            case PARTY -> "Party"; case QUEST -> "Quests"; case DANGER -> "Danger"; };
    }

    private void categories(Player p) {
        var listener = plugin.minimap().menuListener();
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        for (var category : MarkerCategory.values()) buttons.add(toggle("markers",
                category(category), !listener.isCategoryHidden(p, category), () -> {
            // A failed toggle is reported, and the page is rebuilt either way.
            try { listener.toggleCategoryVisibility(p, category); } catch (Exception e) { error(p, e); }
            categories(p);
        }));
        page(p, "Categories", buttons, () -> markerDisplay(p));
    }

    private String[] icons() {
        return MarkerIcons.selectable(plugin.minimap().iconProvider()).toArray(String[]::new);
    }

    /**
     * Goes back to the markers page when no draft exists, for example after a quit or a finished
     * creation. When the draft has no icon yet, it takes the first selectable icon, if there is
     * one.
     */
    private void draft(Player p) {
        var draft = drafts.get(p.getUniqueId());
        if (draft == null) { markers(p); return; }
        if (draft.icon == null) {
            var icons = icons();
            if (icons.length > 0) draft.icon = icons[0];
        }
        page(p, "New marker", List.of(
                button("edit", "Name\n" + (draft.name.isBlank() ? "Enter name" : draft.name), () ->
                        ask(p, "Enter a marker name (up to 32 characters).", value -> {
                            // Validation runs before the name is stored, so a rejected name leaves
                            // the draft as it was and the chat handler asks again.
                            validateName(value);
                            draft.name = value;
                            draft(p);
                        }, () -> draft(p))),
                button("marker:" + draft.icon, "Marker icon", () ->
                        selectIcon(p, draft.icon, value -> draft.icon = value, () -> draft(p))),
                button("settings", "Details", () -> draftDetails(p)),
                button("save", "Create marker", () -> {
                    try {
                        // The name is checked again at creation because it may still be the empty
                        // default. An icon is required because none may have been selectable.
                        validateName(draft.name);
                        if (draft.icon == null) throw new IllegalArgumentException("Icons are unavailable.");
                        // Lifetime is stored in minutes and becomes an absolute expiry here: 60
                        // minutes gives now plus 3,600,000 milliseconds, and a null lifetime
                        // passes null.
                        plugin.minimap().menuListener().markerWizard().create(p, draft.name, draft.icon,
                                draft.category, draft.publicMarker, draft.range,
                                draft.lifetime == null ? null : System.currentTimeMillis() + draft.lifetime * 60_000L,
                                draft.at);
                        // The draft is removed only after a successful create; on failure it stays
                        // and the page is shown again with the error.
                        drafts.remove(p.getUniqueId());
                        markerList(p);
                    } catch (Exception e) { error(p, e); draft(p); }
                })), () -> markers(p));
    }

    private void draftDetails(Player p) {
        var draft = drafts.get(p.getUniqueId());
        if (draft == null) { markers(p); return; }
        // The lifetime picker passes -1 as current, so no row is marked. Index 0 clears the
        // lifetime and the rest index the minute table: "1 day" is index 4, giving 1,440 minutes.
        page(p, "Marker details", List.of(
                button("settings", "Category\n" + category(draft.category), () ->
                        selectCategory(p, draft.category, value -> draft.category = value,
                                () -> draftDetails(p))),
                toggle("friends", "Public marker", draft.publicMarker,
                        () -> { draft.publicMarker = !draft.publicMarker; draftDetails(p); }),
                button("map", "Distance\n" + (draft.range == null ? "Unlimited"
                        : draft.range + " blocks"), () -> range(p, draft.range, value ->
                        draft.range = value, () -> draftDetails(p))),
                button("effects", "Lifetime\n" + (draft.lifetime == null ? "Permanent"
                        : draft.lifetime + " min"), () -> select(p, "Marker lifetime",
                        new String[]{"Permanent", "30 min", "60 min", "120 min", "1 day"}, -1, index ->
                                draft.lifetime = index == 0 ? null
                                        : new Long[]{30L, 60L, 120L, 1_440L}[index - 1], () -> draftDetails(p))),
                button("edit", "Location X Z", () -> ask(p, "Enter X Z coordinates, or here for your location.", value -> {
                    // Accepts either keyword, case-insensitively, and copies the whole current
                    // location, including world and height.
                    if (value.equalsIgnoreCase("here") || value.equalsIgnoreCase("tu")) {
                        draft.at = p.getLocation().clone();
                    } else {
                        // Otherwise it expects exactly two numbers split on whitespace, such as
                        // "120 -45". A bad number throws from parseDouble, and the player is asked
                        // again.
                        var parts = value.split("\\s+");
                        if (parts.length != 2) throw new IllegalArgumentException("Separate X and Z with a space.");
                        var x = Double.parseDouble(parts[0]);
                        var z = Double.parseDouble(parts[1]);
                        // Rejects infinite or NaN values and anything beyond 29,999,984 from zero
                        // on either axis.
                        if (!Double.isFinite(x) || !Double.isFinite(z)
                                || Math.abs(x) > 29_999_984 || Math.abs(z) > 29_999_984)
                            throw new IllegalArgumentException("Coordinates are outside the world.");
                        // Only X and Z change, so the draft keeps the world and height it was
                        // created with.
                        draft.at.setX(x);
                        draft.at.setZ(z);
                    }
                    draftDetails(p);
                }, () -> draftDetails(p)))), () -> draft(p));
    }

    /**
     * Labels come from category(), so picker positions follow enum ordinals and the chosen index
     * maps back through values().
     */
    private void selectCategory(Player p, MarkerCategory current, Consumer<MarkerCategory> accept, Runnable back) {
        select(p, "Marker category", Arrays.stream(MarkerCategory.values()).map(this::category).toArray(String[]::new),
                current.ordinal(), index -> accept.accept(MarkerCategory.values()[index]), back);
    }

    /**
     * The last RANGES entry stands for no limit and maps to null. The current value is found by
     * its string, so the default 512 preselects index 3, and a range outside the list selects
     * nothing.
     */
    private void range(Player p, Integer current, Consumer<Integer> accept, Runnable back) {
        select(p, "Marker range", RANGES, Arrays.asList(RANGES).indexOf(current == null ? "Unlimited" : current.toString()),
                index -> accept.accept(index == RANGES.length - 1 ? null : Integer.valueOf(RANGES[index])), back);
    }

    private void marker(Player p, String key) {
        var minimap = requireMap(p);
        if (minimap == null) return;
        var layer = minimap.secondaryLayers().get(key);
        // The layer is looked up again and rechecked, since the marker may have been removed while
        // the page was open.
        if (!owned(key, layer)) { markerList(p); return; }
        var marker = (MarkerMinimapLayer) layer;
        var listener = plugin.minimap().menuListener();
        page(p, key, List.of(
                toggle("markers", "Show marker", !listener.isMarkerHidden(p, key), () -> {
                    try { listener.toggleMarkerVisibility(p, key); } catch (Exception e) { error(p, e); }
                    marker(p, key);
                }),
                button("edit", "Rename", () -> ask(p, "Enter the new marker name.", name -> {
                    validateName(name);
                    // Key and name are quoted so spaces and quotes survive as single command
                    // arguments.
                    plugin.mapCommand(p, "marker rename " + quote(key) + " " + quote(name));
                    markerList(p);
                }, () -> marker(p, key))),
                button("markers", "Change icon", () -> selectIcon(p, null,
                        value -> plugin.mapCommand(p, "marker set " + quote(key) + " icon " + quote(value)),
                        () -> marker(p, key))),
                button("settings", "Details", () -> markerDetails(p, key, marker)),
                button("minus", "Delete marker", () -> page(p, "Delete marker?", List.of(
                        action("close", "Yes, delete", () -> {
                            plugin.mapCommand(p, "marker remove " + quote(key));
                            markerList(p);
                        }), button("back", "Keep marker", () -> marker(p, key))), () -> marker(p, key)))), () -> markerList(p));
    }

    private void markerDetails(Player p, String key, MarkerMinimapLayer marker) {
        var listener = plugin.minimap().menuListener();
        page(p, "Marker details", List.of(
                button("settings", "Category\n" + category(marker.getCategory()), () ->
                        selectCategory(p, marker.getCategory(), value ->
                                        plugin.mapCommand(p, "marker set " + quote(key) + " category " + value.name()),
                                () -> marker(p, key))),
                toggle("friends", "Public marker", marker.isPublic(), () -> {
                    try { listener.toggleMarkerPublicity(p, key); } catch (Exception e) { error(p, e); }
                    markerDetails(p, key, marker);
                }),
                button("map", "Distance", () -> range(p, marker.getMaxVisibleDistance(), value ->
                        plugin.mapCommand(p, "marker set " + quote(key) + " range "
                                + (value == null ? "off" : value)), () -> marker(p, key)))),
                () -> marker(p, key));
    }

    /**
     * Each icon button applies the choice at once and rebuilds the list with that icon marked.
     */
    private void selectIcon(Player p, String current, Consumer<String> accept, Runnable back) {
        var icons = icons();
        var buttons = new ArrayList<GraphicalHudMenu.Button>();
        for (var icon : icons) buttons.add(button("marker:" + icon, markerLabel(icon)
                + (icon.equals(current) ? "\nSelected" : ""), () -> {
            accept.accept(icon);
            selectIcon(p, icon, accept, back);
        }).as(MenuGeometry.Kind.ACTION));
        page(p, "Marker icon", buttons, back);
    }

    private static String markerLabel(String icon) { return MarkerIcons.label(icon); }

    public GraphicalHudMenu graphical() { return graphical; }

    /**
     * Shared by the map size picker, which indexes it by MinimapSize ordinal, and by the party
     * size picker, which lowercases the labels for storage.
     */
    private static final String[] SIZES = {"Small", "Medium", "Large"};
    private static final String[] FRAMES = {"Dalsalio", "Frostbound", "Corsair", "Inferno", "Wildwood", "Astral"};
    /**
     * FRAMES with one leading theme option, which is why frame indices shift by one in the
     * appearance page.
     */
    private static final String[] FRAME_CHOICES = {"Follow HUD theme", "Dalsalio", "Frostbound",
            "Corsair", "Inferno", "Wildwood", "Astral"};
    /**
     * Indexed directly by the map's color profile number.
     */
    private static final String[] LIGHT = {"Natural", "Bright", "Soft"};
    /**
     * Block counts in rising order; the final entry must stay "Unlimited", since range() maps the
     * last index to null.
     */
    private static final String[] RANGES = {"64", "128", "256", "512", "1024", "2048", "Unlimited"};

    /**
     * Allows 1 to 32 Unicode letters, digits, underscores, spaces, dots or dashes, and rejects
     * names made only of spaces and names starting with "__", the prefix that owned() skips.
     */
    private static void validateName(String name) {
        if (!name.matches("[\\p{L}\\p{N}_ .-]{1,32}") || name.isBlank() || name.startsWith("__"))
            throw new IllegalArgumentException("Use 1 to 32 letters, digits, spaces, dots or dashes.");
    }

    /**
     * Shows the exception message, or a generic line when it has none.
     */
    private void error(Player p, Exception e) {
        p.sendMessage(Component.text(Objects.toString(e.getMessage(), "Could not apply the change."))
                .color(NamedTextColor.RED));
    }

    /**
     * Backslashes are escaped before quotes, so the backslash added for a quote is not doubled;
     * a"b becomes "a\"b".
     */
    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * A pending chat prompt: accept receives the typed text, and back runs on cancel or timeout.
     */
    private record Input(Consumer<String> accept, Runnable back) {}
    /**
     * Holds a marker's settings between pages until creation; a null range means unlimited and a
     * null lifetime means permanent.
     */
    private static final class Draft {
        String name = ""; String icon; MarkerCategory category = MarkerCategory.GENERAL;
        boolean publicMarker; Integer range = 512; Long lifetime; Location at;

        /**
         * Cloning the location keeps the draft position fixed while the player moves on.
         */
        Draft(Player player) { this.at = player.getLocation().clone(); }
    }
}
