/*
 * Builds the GPS menus for a player and turns clicks in them into navigation, chat prompts,
 * favorite changes and setting toggles. Some menus are built directly as graphical HUD menu
 * buttons. The others are first laid out as Bukkit inventories, and show converts their slots into
 * graphical buttons that call handleClick with the menu kind and the original slot number.
 * handleClick routes by GuiKind and slot to per-kind handlers, which start navigation through
 * NavigationManager, ask ChatInputService for typed input, or reopen a menu to redraw it. Paged
 * lists keep per-player state in maps keyed by player UUID: the current page, the POI search text,
 * and a slot-to-entry map. That map is written when a list is drawn and read back when one of its
 * slots is clicked, so a list must be drawn before its clicks can resolve.
 */
package sk.dalsalio.gps.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import sk.dalsalio.gps.DalsalioGpsPlugin;
import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.gps.data.FavoritesService;
import sk.dalsalio.gps.input.ChatInputService;
import sk.dalsalio.gps.input.TargetInputType;
import sk.dalsalio.gps.integration.IntegrationManager;
import sk.dalsalio.gps.nav.NavigationManager;
import sk.dalsalio.gps.nav.target.PlayerTarget;
import sk.dalsalio.gps.nav.target.TargetLocator;
import sk.dalsalio.gps.util.Color;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.betonquest.HudBetonQuest;
import sk.dalsalio.hud.betonquest.QuestLogWindow;

public final class GpsGuiService {
    /**
     * Slots 0–44 hold list entries, so each page shows 45 entries, and the bottom row 45–53 of a
     * 54-slot list inventory is left for the pager controls. Both totalPages and each list's start
     * index are derived from this array's length.
     */
    private static final int[] CONTENT_SLOTS = {
            0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35,
            36, 37, 38, 39, 40, 41, 42, 43, 44
    };

    private final DalsalioGpsPlugin plugin;
    private final NavigationManager navigationManager;
    private final ChatInputService chatInputService;
    private final IntegrationManager integrationManager;
    private final FavoritesService favoritesService;

    /**
     * Last POI page each player viewed. Reopening without a page uses it, and the previous/next
     * handlers add or subtract one from it before the open method clamps it.
     */
    private final Map<java.util.UUID, Integer> poiPage = new HashMap<>();
    /**
     * Current POI search text per player, kept so paging and reopening after a favorite toggle
     * keep the same filter; an empty string means no filter.
     */
    private final Map<java.util.UUID, String> poiSearch = new HashMap<>();
    /**
     * Slot-to-POI-key map of the POI page most recently drawn for each player. It is replaced on
     * every redraw, so a click resolves against what that player last saw.
     */
    private final Map<java.util.UUID, Map<Integer, String>> poiSlotToKey = new HashMap<>();

    /**
     * Paging memory for the favorites list, used the same way as poiPage.
     */
    private final Map<java.util.UUID, Integer> favoritePage = new HashMap<>();
    /**
     * Slot-to-favorite-key map of the last favorites page drawn for each player.
     */
    private final Map<java.util.UUID, Map<Integer, String>> favoriteSlotToKey = new HashMap<>();
    /**
     * Paging memory for the online-player list.
     */
    private final Map<java.util.UUID, Integer> playerListPage = new HashMap<>();
    /**
     * Slot-to-UUID map of the last online-player page drawn for each player. show also reads it to
     * give those buttons a head icon.
     */
    private final Map<java.util.UUID, Map<Integer, java.util.UUID>> playerListSlotToTarget = new HashMap<>();

    public GpsGuiService(DalsalioGpsPlugin plugin,
                         NavigationManager navigationManager,
                         ChatInputService chatInputService,
                         IntegrationManager integrationManager,
                         FavoritesService favoritesService) {
        this.plugin = plugin;
        this.navigationManager = navigationManager;
        this.chatInputService = chatInputService;
        this.integrationManager = integrationManager;
        this.favoritesService = favoritesService;
    }

    /**
     * Opens the top graphical GPS menu, returning silently when the player lacks the use
     * permission. Its back action returns to the owner's main menu.
     */
    public void openMain(Player player) {
        if (!HudAccess.has(player, "dalsalio.gps.use")) return;
        java.util.ArrayList<sk.dalsalio.hud.menu.GraphicalHudMenu.Button> buttons = new java.util.ArrayList<>();
        buttons.add(button("markers", "Destinations", () -> openTarget(player)));
        buttons.add(button("save", "Favorites", () -> openFavorites(player)));
        // The Stop GPS button exists only while navigation is active. After stopping, openMain
        // runs again so the redrawn menu no longer shows the button.
        if (navigationManager.hasActiveNavigation(player)) buttons.add(button("close", "Stop GPS", () -> { navigationManager.stopNavigation(player, "manual"); openMain(player); }).as(sk.dalsalio.hud.menu.MenuGeometry.Kind.ACTION));
        plugin.owner().menu().graphical().open(player, "GPS navigation", buttons, () -> plugin.owner().menu().open(player));
    }

    /**
     * Shorthand for a graphical button with an icon key, a label and a click action.
     */
    private sk.dalsalio.hud.menu.GraphicalHudMenu.Button button(String icon, String label, Runnable action) {
        return new sk.dalsalio.hud.menu.GraphicalHudMenu.Button(icon, label, action);
    }

    /**
     * Returns true only when the player's party has another member who is online and visible to
     * the player, and whose "player:" plus UUID equals the target's id. Returns false when the
     * player has no party.
     */
    public boolean samePartyTarget(Player player, sk.dalsalio.gps.nav.target.TargetLocator target) {
        sk.dalsalio.partyhud.party.Party party = plugin.owner().getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
        return party != null && party.getMembers().stream().anyMatch(uuid -> !uuid.equals(player.getUniqueId())
                && Bukkit.getPlayer(uuid) != null && player.canSee(Bukkit.getPlayer(uuid))
                && target.id().equals("player:" + uuid));
    }

    /**
     * Lists online party members other than the player whom the player can see. Each click re-runs
     * the use-permission and samePartyTarget checks, because membership, login state or visibility
     * can change after the menu is drawn. If the checks fail, the menu is rebuilt; if they pass,
     * navigation starts in HUD mode with source hud-party.
     */
    public void openParty(Player player) {
        if (!HudAccess.check(player, "dalsalio.gps.party")) return;
        java.util.ArrayList<sk.dalsalio.hud.menu.GraphicalHudMenu.Button> buttons = new java.util.ArrayList<>();
        sk.dalsalio.partyhud.party.Party party = plugin.owner().getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
        if (party != null) {
            // Members are sorted by their stored name. Objects.toString turns a missing name into
            // an empty string, so such members sort first instead of breaking the comparator.
            for (java.util.UUID uuid : party.getMembers().stream().sorted(java.util.Comparator.comparing(id -> java.util.Objects.toString(Bukkit.getOfflinePlayer(id).getName(), ""))).toList()) {
                Player other = Bukkit.getPlayer(uuid);
                if (other == null || uuid.equals(player.getUniqueId()) || !player.canSee(other)) continue;
                buttons.add(button("head:" + uuid, other.getName(), () -> {
                    sk.dalsalio.gps.nav.target.PlayerTarget target = new sk.dalsalio.gps.nav.target.PlayerTarget(uuid, other.getName());
                    if (HudAccess.has(player, "dalsalio.gps.use") && samePartyTarget(player, target)) {
                        navigationManager.startNavigation(player, target, sk.dalsalio.gps.NavigationMode.HUD, "hud-party", sk.dalsalio.gps.nav.RouteDescriptor.player(uuid.toString()));
                        player.closeInventory();
                    } else openParty(player);
                }));
            }
        }
        plugin.owner().menu().graphical().open(player, "Find party", buttons, () -> plugin.owner().menu().party(player));
    }

    /**
     * The HUD button is marked Selected for any mode other than COMPASS, so ACTIONBAR and BOSSBAR
     * also show HUD as selected. Each button sets the mode and reopens this menu so the marker
     * moves; back leads to the options page.
     */
    public void openMode(Player player) {
        if (!HudAccess.check(player, "dalsalio.gps.use")) {
            return;
        }
        NavigationMode currentMode = navigationManager.getCurrentOrDefaultMode(player);
        java.util.List<sk.dalsalio.hud.menu.GraphicalHudMenu.Button> buttons = java.util.List.of(button("hud", "HUD" + (currentMode == NavigationMode.COMPASS ? "" : "\nSelected"), () -> { navigationManager.setMode(player, NavigationMode.HUD); openMode(player); }).as(sk.dalsalio.hud.menu.MenuGeometry.Kind.ACTION), button("map", "HUD + compass" + (currentMode == NavigationMode.COMPASS ? "\nSelected" : ""), () -> { navigationManager.setMode(player, NavigationMode.COMPASS); openMode(player); }).as(sk.dalsalio.hud.menu.MenuGeometry.Kind.ACTION));
        plugin.owner().menu().graphical().open(player, "GPS mode", buttons, () -> openOptions(player));
    }

    /**
     * Lays out the target-type page in a 45-slot inventory and passes it to show. The slots used
     * here must match the TARGET branch of handleClick: 10 player, 12 mob, 14 location, 16 NPC, 30
     * POI, 32 block, 40 back.
     */
    public void openTarget(Player player) {
        if (!HudAccess.check(player, "dalsalio.gps.use")) {
            return;
        }
        Inventory inventory = Bukkit.createInventory(new Holder(GuiKind.TARGET), 45, title("gui.target_title", "&8Choose Target Type"));
        // fill runs first while every slot is empty, so all slots get filler, and the setItem
        // calls below then overwrite the chosen slots.
        fill(inventory);

        // withPermissionLore adds a red Requires line when the permission is missing, so the
        // button still appears but shows why a click will be refused.
        inventory.setItem(10, named(Material.PLAYER_HEAD, "&aPlayer", withPermissionLore(player, "dalsalio.gps.track.player", List.of(
                "&7Click: enter player name in chat",
                "&eShift-click: open online player heads"))));
        inventory.setItem(12, named(Material.ROTTEN_FLESH, "&6Mob", withPermissionLore(player, "dalsalio.gps.track.mob", List.of("&7Enter mob type or custom name"))));
        inventory.setItem(14, named(Material.MAP, "&eLocation", List.of("&7Enter X Y Z [world]")));
        inventory.setItem(16, named(Material.NAME_TAG, "&bNPC", withPermissionLore(player, "dalsalio.gps.track.npc", List.of("&7Enter NPC id or name"))));
        inventory.setItem(30, named(Material.ENDER_PEARL, "&dPoints Of Interest", List.of("&7Open searchable POI list")));
        inventory.setItem(32, named(Material.GRASS_BLOCK, "&2Block", withPermissionLore(player, "dalsalio.gps.track.block", List.of("&7Enter block id (vanilla/custom)"))));
        inventory.setItem(40, named(Material.OAK_DOOR, "&7Back", List.of("&7Return to main menu")));
        show(player, inventory);
    }

    /**
     * Each toggle reads its current state to pick a lime or gray dye (a beacon for the marker) and
     * an ON or OFF suffix. Slots 10, 12, 14, 16, 20 and 22 are the ones handled in the OPTIONS
     * branch of handleClick.
     */
    public void openOptions(Player player) {
        if (!HudAccess.check(player, "dalsalio.gps.use")) {
            return;
        }
        Inventory inventory = Bukkit.createInventory(new Holder(GuiKind.OPTIONS), 27, title("gui.options_title", "&8GPS Options"));
        fill(inventory);

        boolean distance = navigationManager.isDistanceDisplayEnabled(player);
        boolean vertical = navigationManager.isVerticalDisplayEnabled(player);
        boolean targetName = navigationManager.isTargetNameDisplayEnabled(player);
        boolean compact = navigationManager.isCompactHudEnabled(player);
        boolean marker = navigationManager.isTargetMarkerEnabled(player);
        inventory.setItem(10, named(distance ? Material.LIME_DYE : Material.GRAY_DYE, "&eShow Distance: " + (distance ? "&aON" : "&cOFF"), List.of("&7Show distance in meters in HUD")));
        inventory.setItem(12, named(vertical ? Material.LIME_DYE : Material.GRAY_DYE, "&eShow High/Low: " + (vertical ? "&aON" : "&cOFF"), List.of("&7Show if target is above or below you")));
        inventory.setItem(14, named(targetName ? Material.LIME_DYE : Material.GRAY_DYE, "&eShow Target Name: " + (targetName ? "&aON" : "&cOFF"), List.of("&7Show target name in navigation HUD")));
        inventory.setItem(16, named(compact ? Material.LIME_DYE : Material.GRAY_DYE, "&eCompact HUD: " + (compact ? "&aON" : "&cOFF"), List.of("&7Use shorter minimal HUD display")));
        inventory.setItem(20, named(marker ? Material.BEACON : Material.GRAY_DYE, "&eTarget Beacon: " + (marker ? "&aON" : "&cOFF"), List.of("&7Shows a vertical marker at tracked target", "&7Visible only to you")));
        inventory.setItem(22, named(Material.OAK_DOOR, "&7Back", List.of("&7Return to main menu")));
        show(player, inventory);
    }

    /**
     * Reopens the online-player list at the page last shown to this player, or at the first page.
     */
    public void openPlayerList(Player player) {
        int page = playerListPage.getOrDefault(player.getUniqueId(), 0);
        openPlayerList(player, page);
    }

    /**
     * Offers two ways to pick a player: the paged online list, or typing a name in chat, which
     * registers a chat request before closing the inventory. Without the track.player permission
     * it only sends a message.
     */
    public void openPlayers(Player player) {
        if (!HudAccess.has(player, "dalsalio.gps.track.player")) { plugin.msg().send(player, "&cYou do not have permission: &fdalsalio.gps.track.player"); return; }
        plugin.owner().menu().graphical().open(player, "Find player", List.of(
                button("party", "Online players", () -> openPlayerList(player)),
                button("edit", "Player name", () -> { chatInputService.request(player, TargetInputType.PLAYER); player.closeInventory(); })
        ), () -> openTarget(player));
    }

    /**
     * Rebuilds one online-player page after checking the permission and that player targets are
     * enabled. The viewer and anyone the viewer cannot see are removed, and the rest are sorted by
     * name ignoring case.
     */
    private void openPlayerList(Player player, int requestedPage) {
        if (!HudAccess.has(player, "dalsalio.gps.track.player")) {
            plugin.msg().send(player, "&cYou do not have permission: &fdalsalio.gps.track.player");
            return;
        }
        if (!integrationManager.isPlayerTargetsEnabled()) {
            plugin.msg().send(player, "&cPlayer targets are disabled.");
            return;
        }
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        players.removeIf(other -> !player.canSee(other) || other.equals(player));
        players.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        int totalPages = totalPages(players.size());
        // Clamps the requested page into range. With 50 players there are 2 pages, so a request
        // for page 2 becomes 1 and a request for -1 (Previous on the first page) becomes 0. The
        // clamped value is stored for the next reopen.
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));
        playerListPage.put(player.getUniqueId(), page);

        Inventory inventory = Bukkit.createInventory(new Holder(GuiKind.PLAYER_LIST), 54, title("gui.player_list_title", "&8Online Players"));
        fill(inventory);
        Map<Integer, UUID> slotMap = new HashMap<>();
        // start is the index of the first entry on this page, for example 45 for page 1. The loop
        // stops once the list runs out, leaving the remaining slots as filler.
        int start = page * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            int index = start + i;
            if (index >= players.size()) {
                break;
            }
            Player target = players.get(index);
            ItemStack item = playerHead(target, "&a" + target.getName(), List.of(
                    "&7World: &f" + target.getWorld().getName(),
                    "&7Click to start tracking this player"
            ));
            inventory.setItem(CONTENT_SLOTS[i], item);
            slotMap.put(CONTENT_SLOTS[i], target.getUniqueId());
        }
        // Replaces the previous map, so clicks resolve only to the players drawn on this page.
        playerListSlotToTarget.put(player.getUniqueId(), slotMap);
        renderPagerControls(inventory, page, totalPages, "", "PLAYER_LIST");
        show(player, inventory);
    }

    /**
     * Reopens the POI list with this player's stored page and search text, after the places
     * permission check.
     */
    public void openPoiList(Player player) {
        if (!HudAccess.check(player, "dalsalio.gps.places")) {
            return;
        }
        int page = poiPage.getOrDefault(player.getUniqueId(), 0);
        String search = poiSearch.getOrDefault(player.getUniqueId(), "");
        openPoiList(player, page, search);
    }

    /**
     * Draws one page of the POIs visible to the player. The search keeps keys that contain the
     * text ignoring case, matching the key and not its display name. The keys are then sorted in
     * natural, case-sensitive order before paging. Page and search are stored so the pager and
     * favorite toggles reopen the same view.
     */
    private void openPoiList(Player player, int requestedPage, String search) {
        Map<String, String> poiMap = integrationManager.getVisiblePoiDisplayNames(player);
        List<String> keys = new ArrayList<>(poiMap.keySet());
        if (!search.isBlank()) {
            String needle = search.toLowerCase();
            keys.removeIf(key -> !key.toLowerCase().contains(needle));
        }
        Collections.sort(keys);

        int totalPages = totalPages(keys.size());
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));
        poiPage.put(player.getUniqueId(), page);
        poiSearch.put(player.getUniqueId(), search);

        Inventory inv = Bukkit.createInventory(new Holder(GuiKind.POI), 54, title("gui.poi_title", "&8Points Of Interest"));
        fill(inv);
        // Entry slots are recorded as they are drawn so handlePoiClick can turn a clicked slot
        // back into its key.
        Map<Integer, String> slotMap = new HashMap<>();
        int start = page * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            int index = start + i;
            if (index >= keys.size()) {
                break;
            }
            String key = keys.get(index);
            String targetDescription = poiMap.getOrDefault(key, key);
            List<String> lore = new ArrayList<>();
            lore.add("&7Target: &f" + targetDescription);
            lore.add("&7Click to start navigation");
            lore.add("&eShift-click to toggle favorite");
            inv.setItem(CONTENT_SLOTS[i], named(Material.LODESTONE, "&a" + key, lore));
            slotMap.put(CONTENT_SLOTS[i], key);
        }
        poiSlotToKey.put(player.getUniqueId(), slotMap);

        renderPagerControls(inv, page, totalPages, search, "POI");
        show(player, inv);
    }

    /**
     * Reopens the favorites list at the stored page, after the places permission check.
     */
    public void openFavorites(Player player) {
        if (!HudAccess.check(player, "dalsalio.gps.places")) {
            return;
        }
        int page = favoritePage.getOrDefault(player.getUniqueId(), 0);
        openFavorites(player, page);
    }

    /**
     * Draws one page of the player's favorite keys, sorted in natural order, with the POI display
     * name in the lore. There is no search, and every stored key is listed; whether it still
     * resolves to a target is only checked on click.
     */
    private void openFavorites(Player player, int requestedPage) {
        Set<String> favorites = favoritesService.getFavorites(player.getUniqueId());
        List<String> sorted = new ArrayList<>(favorites);
        Collections.sort(sorted);

        int totalPages = totalPages(sorted.size());
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));
        favoritePage.put(player.getUniqueId(), page);

        Inventory inv = Bukkit.createInventory(new Holder(GuiKind.FAVORITES), 54, title("gui.favorites_title", "&8Favorite Destinations"));
        fill(inv);
        Map<Integer, String> slotMap = new HashMap<>();
        int start = page * CONTENT_SLOTS.length;
        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            int index = start + i;
            if (index >= sorted.size()) {
                break;
            }
            String key = sorted.get(index);
            String displayName = integrationManager.getPoiDisplayName(key);
            List<String> lore = new ArrayList<>();
            lore.add("&7Target: &f" + displayName);
            lore.add("&7Click to start navigation");
            lore.add("&eShift-click to remove from favorites");
            inv.setItem(CONTENT_SLOTS[i], named(Material.NETHER_STAR, "&d" + key, lore));
            slotMap.put(CONTENT_SLOTS[i], key);
        }
        favoriteSlotToKey.put(player.getUniqueId(), slotMap);

        renderPagerControls(inv, page, totalPages, "", "FAVORITES");
        show(player, inv);
    }

    /**
     * Requires the quests permission. When the quest log is available, back leads to the owner's
     * quests menu; in the fallback list, back leads to the GPS main menu.
     */
    public void openQuestRoutes(Player player) {
        if (!HudAccess.check(player, "dalsalio.gps.quests")) return;

        HudBetonQuest betonQuest = plugin.owner().betonQuest();

        // Accepted-quest log from BetonQuest; this menu only refreshes and lists its entries.
        if (betonQuest != null && betonQuest.questLog() != null) {
            // A failed refresh is only logged as a warning, and the menu is still built from the
            // entries the log returns.
            try { betonQuest.questLog().refresh(player); } catch (Exception caughtException) { plugin.getLogger().warning("Cannot refresh accepted quests: " + caughtException.getMessage()); }
            java.util.ArrayList<sk.dalsalio.hud.menu.GraphicalHudMenu.Button> questButtons = new java.util.ArrayList<>();
            for (QuestLogWindow.Entry entry : betonQuest.questLog().entries(player)) {
                // Each entry shows a Tracking line when it is tracked. Selecting an entry closes
                // the menu; if select throws, its message is sent to the player and the menu stays
                // open.
                questButtons.add(button("atlas:accepted", entry.title() + (entry.tracked() ? "\nTracking" : ""), () -> { try { betonQuest.questLog().select(player, entry.key()); player.closeInventory(); } catch (Exception exception) { player.sendMessage(exception.getMessage()); } }).as(sk.dalsalio.hud.menu.MenuGeometry.Kind.ACTION));
            }
            plugin.owner().menu().graphical().open(player, "Accepted quests", questButtons, () -> plugin.owner().menu().quests(player));
            return;
        }

        // Fallback when the BetonQuest quest log is unavailable: list configured auto routes.
        java.util.ArrayList<sk.dalsalio.hud.menu.GraphicalHudMenu.Button> legacyQuestButtons = new java.util.ArrayList<>();
        // Routes are sorted by display name ignoring case. Each button passes only the route key,
        // so startQuestRoute looks the route up again at click time.
        integrationManager.getAutoRoutes(player).values().stream().sorted(Comparator.comparing(IntegrationManager.AutoRoute::displayName, String.CASE_INSENSITIVE_ORDER)).forEach(route -> legacyQuestButtons.add(button("marker:quest_questionmark", route.displayName(), () -> startQuestRoute(player, route.key())).as(sk.dalsalio.hud.menu.MenuGeometry.Kind.ACTION)));
        plugin.owner().menu().graphical().open(player, "Quests", legacyQuestButtons, () -> openMain(player));
    }

    /**
     * Central click router for the inventory-style menus. show wires each converted button to it
     * with the menu kind, the original slot and the item, passing isShiftClick true for the
     * alternate action. gui.enabled (default true) is checked on every click, so turning it off
     * also blocks menus that are already open. Null or air items are ignored.
     */
    public void handleClick(Player player, GuiKind guiKind, int slot, ItemStack currentItem, boolean isShiftClick) {
        if (!plugin.config().getBoolean("gui.enabled", true)) {
            String disabledMessage = plugin.config().getString("gui.disabled_message", "&cGPS menu is disabled by server settings.");
            plugin.msg().send(player, disabledMessage);
            player.closeInventory();
            return;
        }
        if (currentItem == null || currentItem.getType() == Material.AIR) {
            return;
        }

        switch (guiKind) {
            case MAIN -> {
                if (slot == 10) {
                    openMode(player);
                } else if (slot == 12) {
                    openTarget(player);
                } else if (slot == 14) {
                    openFavorites(player);
                } else if (slot == 16) {
                    openQuestRoutes(player);
                } else if (slot == 31) {
                    openOptions(player);
                } else if (slot == 30 && navigationManager.hasActiveNavigation(player)) {
                    // Stopping is offered only while navigation is active; the inventory then
                    // closes.
                    navigationManager.stopNavigation(player, "manual");
                    player.closeInventory();
                }
            }
            case MODE -> {
                // Slot 11 maps to ACTIONBAR, 13 to BOSSBAR and 15 to COMPASS; choosing one closes
                // the inventory.
                if (slot == 11) {
                    navigationManager.setMode(player, NavigationMode.ACTIONBAR);
                    player.closeInventory();
                } else if (slot == 13) {
                    navigationManager.setMode(player, NavigationMode.BOSSBAR);
                    player.closeInventory();
                } else if (slot == 15) {
                    navigationManager.setMode(player, NavigationMode.COMPASS);
                    player.closeInventory();
                } else if (slot == 22) {
                    openMain(player);
                }
            }
            case OPTIONS -> {
                // Each toggle flips the stored setting and redraws the page so its dye and ON/OFF
                // label show the new value.
                if (slot == 10) {
                    navigationManager.toggleDistanceDisplay(player);
                    openOptions(player);
                } else if (slot == 12) {
                    navigationManager.toggleVerticalDisplay(player);
                    openOptions(player);
                } else if (slot == 14) {
                    navigationManager.toggleTargetNameDisplay(player);
                    openOptions(player);
                } else if (slot == 16) {
                    navigationManager.toggleCompactHud(player);
                    openOptions(player);
                } else if (slot == 20) {
                    navigationManager.toggleTargetMarker(player);
                    openOptions(player);
                } else if (slot == 22) {
                    openMain(player);
                }
            }
            case TARGET -> {
                if (slot == 10) {
                    // Permission is checked before either path. Without it the click only sends a
                    // message and the menu stays as it is.
                    if (!HudAccess.has(player, "dalsalio.gps.track.player")) {
                        plugin.msg().send(player, "&cYou do not have permission: &fdalsalio.gps.track.player");
                        return;
                    }
                    // A plain click opens the online list. A shift-click registers a chat prompt
                    // for a name and closes the inventory so the player can type.
                    if (!isShiftClick) {
                        openPlayerList(player);
                    } else {
                        chatInputService.request(player, TargetInputType.PLAYER);
                        player.closeInventory();
                    }
                }
                else if (slot == 12) {
                    if (!HudAccess.has(player, "dalsalio.gps.track.mob")) {
                        plugin.msg().send(player, "&cYou do not have permission: &fdalsalio.gps.track.mob");
                        return;
                    }
                    chatInputService.request(player, TargetInputType.MOB);
                    player.closeInventory();
                }
                else if (slot == 14) {
                    // Location has no tracking-permission check here and goes straight to a chat
                    // prompt.
                    chatInputService.request(player, TargetInputType.LOCATION);
                    player.closeInventory();
                }
                else if (slot == 16) {
                    if (!HudAccess.has(player, "dalsalio.gps.track.npc")) {
                        plugin.msg().send(player, "&cYou do not have permission: &fdalsalio.gps.track.npc");
                        return;
                    }
                    chatInputService.request(player, TargetInputType.NPC);
                    player.closeInventory();
                }
                else if (slot == 32) {
                    if (!HudAccess.has(player, "dalsalio.gps.track.block")) {
                        plugin.msg().send(player, "&cYou do not have permission: &fdalsalio.gps.track.block");
                        return;
                    }
                    chatInputService.request(player, TargetInputType.BLOCK);
                    player.closeInventory();
                }
                else if (slot == 30) {
                    // The places permission is checked inside openPoiList.
                    openPoiList(player);
                }
                else if (slot == 40) {
                    openMain(player);
                }
            }
            // List menus have their own handlers because their entry slots resolve through the
            // stored slot maps.
            case POI -> handlePoiClick(player, slot, isShiftClick);
            case FAVORITES -> handleFavoritesClick(player, slot, isShiftClick);
            case QUEST_ROUTES -> handleQuestClick(player, slot);
            case PLAYER_LIST -> handlePlayerListClick(player, slot);
        }
    }

    /**
     * Handles the fixed control slots first (45 previous, 46 search, 47 clear, 49 back, 52 next).
     * Only then is the slot looked up in the last drawn POI map, whose entries use slots 0–44.
     */
    private void handlePoiClick(Player player, int slot, boolean shiftClick) {
        if (slot == 45) {
            // On page 0 this requests page -1, which openPoiList clamps back to 0.
            openPoiList(player, poiPage.getOrDefault(player.getUniqueId(), 0) - 1, poiSearch.getOrDefault(player.getUniqueId(), ""));
            return;
        }
        if (slot == 46) {
            // Offers up to 8 POI keys as quick hints, in the map's iteration order rather than
            // sorted.
            List<String> quickHints = integrationManager.getVisiblePoiDisplayNames(player).keySet().stream().limit(8).toList();
            // The callback trims the typed text, stores it as the search and restarts at page 0.
            // The inventory is closed right after so the player can type in chat.
            chatInputService.requestCustom(player, "&eType POI search text (or 'cancel').", quickHints, text -> {
                poiSearch.put(player.getUniqueId(), text.trim());
                poiPage.put(player.getUniqueId(), 0);
                openPoiList(player, 0, text.trim());
            });
            player.closeInventory();
            return;
        }
        if (slot == 47) {
            // Opening with an empty search also stores it, which drops the old filter.
            openPoiList(player, 0, "");
            return;
        }
        if (slot == 49) {
            openTarget(player);
            return;
        }
        if (slot == 52) {
            openPoiList(player, poiPage.getOrDefault(player.getUniqueId(), 0) + 1, poiSearch.getOrDefault(player.getUniqueId(), ""));
            return;
        }

        // Without a drawn POI page this falls back to an empty map, so the click is ignored.
        Map<Integer, String> mapping = poiSlotToKey.getOrDefault(player.getUniqueId(), Collections.emptyMap());
        String key = mapping.get(slot);
        if (key == null) {
            return;
        }

        // Shift-click toggles the key in favorites, limited by favorites.max (default 30). Any
        // result other than ADDED or LIMIT_REACHED is reported as a removal. The list is then
        // reopened with its stored page and search.
        if (shiftClick) {
            int max = plugin.config().getInt("favorites.max", 30);
            FavoritesService.ToggleResult result = favoritesService.toggle(player.getUniqueId(), key, max);
            if (result == FavoritesService.ToggleResult.ADDED) {
                plugin.msg().send(player, "&aAdded to favorites: &f" + key);
            } else if (result == FavoritesService.ToggleResult.LIMIT_REACHED) {
                plugin.msg().send(player, "&cFavorites limit reached (&f" + max + "&c). Remove one first.");
            } else {
                plugin.msg().send(player, "&eRemoved from favorites: &f" + key);
            }
            openPoiList(player);
            return;
        }

        // The key is resolved for this player now, because the POI may have become unavailable
        // since the page was drawn. In that case a message is sent and the menu stays open.
        Optional<TargetLocator> target = integrationManager.resolvePoi(player, key);
        if (target.isEmpty()) {
            plugin.msg().send(player, "&cThat POI is not currently available.");
            return;
        }
        // Navigation uses the player's current or default mode, source poi, and a POI route
        // descriptor built from the key.
        navigationManager.startNavigation(player, target.get(), navigationManager.getCurrentOrDefaultMode(player), "poi", sk.dalsalio.gps.nav.RouteDescriptor.poi(key));
        player.closeInventory();
    }

    /**
     * Same slot layout as the POI handler but without search: 45 previous, 49 back to the main
     * menu, 52 next, then entries from the stored favorites map.
     */
    private void handleFavoritesClick(Player player, int slot, boolean shiftClick) {
        if (slot == 45) {
            openFavorites(player, favoritePage.getOrDefault(player.getUniqueId(), 0) - 1);
            return;
        }
        if (slot == 49) {
            openMain(player);
            return;
        }
        if (slot == 52) {
            openFavorites(player, favoritePage.getOrDefault(player.getUniqueId(), 0) + 1);
            return;
        }

        Map<Integer, String> mapping = favoriteSlotToKey.getOrDefault(player.getUniqueId(), Collections.emptyMap());
        String key = mapping.get(slot);
        if (key == null) {
            return;
        }

        // Shift-click removes the favorite instead of toggling it, then redraws at the stored
        // page. For example, removing one of 46 favorites while on page 1 leaves 45, or 1 page, so
        // the page is clamped to 0.
        if (shiftClick) {
            favoritesService.remove(player.getUniqueId(), key);
            plugin.msg().send(player, "&eRemoved favorite: &f" + key);
            openFavorites(player);
            return;
        }

        // Favorites are resolved on click like POIs, but the navigation source is favorite instead
        // of poi.
        Optional<TargetLocator> target = integrationManager.resolvePoi(player, key);
        if (target.isEmpty()) {
            plugin.msg().send(player, "&cThat favorite POI is currently unavailable.");
            return;
        }
        navigationManager.startNavigation(player, target.get(), navigationManager.getCurrentOrDefaultMode(player), "favorite", sk.dalsalio.gps.nav.RouteDescriptor.poi(key));
        player.closeInventory();
    }

    /**
     * Ignores the slot and redraws the quest menu, because quest buttons carry their own actions.
     */
    private void handleQuestClick(Player player, int slot) {
        openQuestRoutes(player);
    }

    /**
     * Looks the route up again by id because the routes returned for this player can change
     * between drawing and clicking. A missing route sends a message and reopens the list; a route
     * that does not resolve to a target only sends a message. The route supplies its own mode,
     * source tag and descriptor.
     */
    private void startQuestRoute(Player player, String routeId) {
        IntegrationManager.AutoRoute route = integrationManager.getAutoRoutes(player).get(routeId);
        if (route == null) {
            plugin.msg().send(player, "&cThat quest route is no longer available.");
            openQuestRoutes(player);
            return;
        }
        Optional<TargetLocator> target = integrationManager.resolveAutoRoute(player, route);
        if (target.isEmpty()) {
            plugin.msg().send(player, "&cCould not resolve quest route target.");
            return;
        }
        navigationManager.startNavigation(player, target.get(), route.mode(), route.source(), route.descriptor());
        player.closeInventory();
    }

    /**
     * Handles the pager slots first, then the stored slot-to-UUID map. Permission and the
     * player-targets setting are checked again, since either can change while the list is open,
     * and a failed check closes the inventory.
     */
    private void handlePlayerListClick(Player player, int slot) {
        if (slot == 45) {
            openPlayerList(player, playerListPage.getOrDefault(player.getUniqueId(), 0) - 1);
            return;
        }
        if (slot == 49) {
            openTarget(player);
            return;
        }
        if (slot == 52) {
            openPlayerList(player, playerListPage.getOrDefault(player.getUniqueId(), 0) + 1);
            return;
        }

        Map<Integer, UUID> mapping = playerListSlotToTarget.getOrDefault(player.getUniqueId(), Collections.emptyMap());
        UUID target = mapping.get(slot);
        if (target == null) {
            return;
        }
        if (!HudAccess.has(player, "dalsalio.gps.track.player")) {
            plugin.msg().send(player, "&cYou do not have permission: &fdalsalio.gps.track.player");
            player.closeInventory();
            return;
        }
        if (!integrationManager.isPlayerTargetsEnabled()) {
            plugin.msg().send(player, "&cPlayer targets are disabled.");
            player.closeInventory();
            return;
        }
        // The target may have logged out since the page was drawn. The list is then redrawn at the
        // stored page without them.
        Player targetPlayer = Bukkit.getPlayer(target);
        if (targetPlayer == null || !targetPlayer.isOnline()) {
            plugin.msg().send(player, "&cThat player is no longer online.");
            openPlayerList(player);
            return;
        }
        navigationManager.startNavigation(
                player,
                new PlayerTarget(targetPlayer.getUniqueId(), targetPlayer.getName()),
                navigationManager.getCurrentOrDefaultMode(player),
                "gui-player-list",
                sk.dalsalio.gps.nav.RouteDescriptor.player(targetPlayer.getUniqueId().toString())
        );
        player.closeInventory();
    }

    /**
     * Draws the shared bottom row: Previous at 45, Back at 49 and Next at 52. Both arrows show the
     * 1-based page, for example "Page 2/3" when page is 1. The arrows are drawn even on the first
     * or last page, where clamping in the open methods keeps the page in range. extra names the
     * list and selects its additional items.
     */
    private void renderPagerControls(Inventory inv, int page, int totalPages, String search, String extra) {
        inv.setItem(45, named(Material.ARROW, "&ePrevious", List.of("&7Page " + (page + 1) + "/" + totalPages)));
        inv.setItem(49, named(Material.OAK_DOOR, "&7Back", List.of("&7Return")));
        inv.setItem(52, named(Material.ARROW, "&eNext", List.of("&7Page " + (page + 1) + "/" + totalPages)));

        if ("POI".equals(extra)) {
            inv.setItem(46, named(Material.OAK_SIGN, "&bSearch", List.of("&7Type search text in chat", "&7Current: &f" + (search.isBlank() ? "<none>" : search))));
            inv.setItem(47, named(Material.BARRIER, "&cClear Search", List.of("&7Show all POIs")));
            inv.setItem(51, named(Material.NETHER_STAR, "&dFavorites", List.of("&7Shift-click a POI to toggle favorite")));
        } else if ("FAVORITES".equals(extra)) {
            inv.setItem(46, named(Material.NETHER_STAR, "&dFavorites", List.of("&7Click favorite to navigate", "&eShift-click to remove")));
        } else if ("QUEST".equals(extra)) {
            inv.setItem(46, named(Material.BOOK, "&6Quest Routes", List.of("&7Routes shown only when conditions pass")));
        } else if ("PLAYER_LIST".equals(extra)) {
            inv.setItem(46, named(Material.PLAYER_HEAD, "&aOnline Players", List.of("&7Click a head to start tracking")));
        }
    }

    /**
     * Converts a laid-out inventory into a graphical menu. Every kept item becomes a button whose
     * actions call handleClick with the same kind and slot, so slot numbers in the open methods
     * and in the click handlers must stay in step.
     */
    private void show(Player player, Inventory inventory) {
        // The cast relies on the inventory being created with a Holder, as every open method here
        // does.
        GuiKind guiKind = ((Holder) inventory.getHolder()).kind();
        java.util.ArrayList<sk.dalsalio.hud.menu.GraphicalHudMenu.Button> buttons = new java.util.ArrayList<>();
        // Back target by kind: options go to the owner's custom navigation menu, the player list
        // to openPlayers, the POI list to the target page, and every other kind to the GPS main
        // menu. This replaces the dropped Back door.
        Runnable back = guiKind == GuiKind.OPTIONS ? () -> plugin.owner().menu().navigationCustom(player) : guiKind == GuiKind.PLAYER_LIST ? () -> openPlayers(player) : guiKind == GuiKind.POI ? () -> openTarget(player) : () -> openMain(player);
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack source = inventory.getItem(i);
            // Filler panes and Back doors are skipped.
            if (source == null || source.getType().name().endsWith("STAINED_GLASS_PANE") || source.getType() == Material.OAK_DOOR) continue;
            int slot = i;
            // The label is the display name flattened to plain text with color codes stripped.
            String rawLabel = ChatColor.stripColor(PlainTextComponentSerializer.plainText().serialize(source.getItemMeta().displayName()));
            // The blank-label check also drops the filler when gui.filler names a material that is
            // not a stained glass pane, because fill names every filler item with a single space.
            // Slot 46 is kept only for the POI search button.
            if (rawLabel == null || rawLabel.isBlank() || slot == 46 && guiKind != GuiKind.POI) continue;
            // Shortens the option labels onto two lines, for example "Compact HUD: OFF" becomes
            // "Compact\nOFF", and renames Points Of Interest to Places.
            String label = rawLabel.replace("Show Distance: ", "Distance\n").replace("Show High/Low: ", "Height\n").replace("Show Target Name: ", "Target name\n").replace("Compact HUD: ", "Compact\n").replace("Target Beacon: ", "Beacon\n").replace("Points Of Interest", "Places");
            // Picks the icon key by material. Player heads in the online list use "head:" plus the
            // UUID from the stored slot map; other heads use party.
            String icon = switch (source.getType()) { case PLAYER_HEAD -> guiKind == GuiKind.PLAYER_LIST && this.playerListSlotToTarget.getOrDefault(player.getUniqueId(), Map.of()).containsKey(slot) ? "head:" + this.playerListSlotToTarget.get(player.getUniqueId()).get(slot) : "party"; case NETHER_STAR -> "save"; case MAP, ENDER_PEARL, GRASS_BLOCK, LODESTONE -> "map"; case NAME_TAG -> "friends"; case ROTTEN_FLESH, BOOK -> "effects"; case OAK_SIGN -> "edit"; case ARROW -> "back"; case BARRIER -> "close"; default -> "settings"; };
            // The player slot of the target page becomes a Players button that opens openPlayers
            // directly instead of going through handleClick.
            if (guiKind == GuiKind.TARGET && slot == 10) { buttons.add(button("party", "Players", () -> openPlayers(player))); continue; }
            // POI and favorite entries open a two-button submenu. Navigate calls handleClick as a
            // plain click, the favorite button calls it as a shift-click, and the submenu's back
            // reopens the same list.
            if ((guiKind == GuiKind.POI || guiKind == GuiKind.FAVORITES) && slot < 45) {
                buttons.add(button(icon, label, () -> plugin.owner().menu().graphical().open(player, label, java.util.List.of(button("markers", "Navigate", () -> handleClick(player, guiKind, slot, source, false)), button("save", guiKind == GuiKind.FAVORITES ? "Remove favorite" : "Toggle favorite", () -> handleClick(player, guiKind, slot, source, true))), () -> { if (guiKind == GuiKind.POI) openPoiList(player); else openFavorites(player); })));
                continue;
            }
            // Button style: toggles on the options page, actions on the player and quest lists,
            // categories everywhere else.
            var type = guiKind == GuiKind.OPTIONS ? sk.dalsalio.hud.menu.MenuGeometry.Kind.TOGGLE : (guiKind == GuiKind.PLAYER_LIST || guiKind == GuiKind.QUEST_ROUTES) ? sk.dalsalio.hud.menu.MenuGeometry.Kind.ACTION : sk.dalsalio.hud.menu.MenuGeometry.Kind.CATEGORY;
            // The second runnable calls handleClick with isShiftClick true, giving the button an
            // alternate action.
            buttons.add(new sk.dalsalio.hud.menu.GraphicalHudMenu.Button(icon, label, () -> handleClick(player, guiKind, slot, source, false), () -> handleClick(player, guiKind, slot, source, true)).as(type));
        }
        String title = switch (guiKind) { case OPTIONS -> "GPS display"; case TARGET -> "GPS destinations"; case POI -> "Places"; case FAVORITES -> "Favorites"; case QUEST_ROUTES -> "Quests"; case PLAYER_LIST -> "Online players"; default -> "GPS navigation"; };
        plugin.owner().menu().graphical().open(player, title, buttons, back);
    }

    /**
     * Ceiling division by the 45 content slots, with a minimum of one page so an empty list still
     * shows page 1/1 and the clamp in the open methods stays at 0. For example, 45 entries give 1
     * page and 46 give (46+44)/45 = 2.
     */
    private int totalPages(int size) {
        if (size <= 0) {
            return 1;
        }
        return (size + CONTENT_SLOTS.length - 1) / CONTENT_SLOTS.length;
    }

    /**
     * Puts the filler item from gui.filler into every slot that is still empty. The configured
     * name is upper-cased before lookup.
     */
    private void fill(Inventory inventory) {
        Material filler = Material.BLACK_STAINED_GLASS_PANE;
        String configured = plugin.config().getString("gui.filler", "BLACK_STAINED_GLASS_PANE");
        // Material.valueOf throws IllegalArgumentException for an unknown name, which keeps the
        // black glass pane default.
        try {
            filler = Material.valueOf(configured.toUpperCase());
        } catch (IllegalArgumentException ignored) {
        }

        ItemStack pane = named(filler, " ", List.of());
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, pane);
            }
        }
    }

    /**
     * Creates an item with a colorized display name. Lore is set only when the list is non-empty,
     * with each line colorized.
     */
    private ItemStack named(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(Color.colorize(name)));
        if (!lore.isEmpty()) {
            List<Component> lines = new ArrayList<>();
            for (String line : lore) {
                lines.add(Component.text(Color.colorize(line)));
            }
            meta.lore(new ArrayList<>(lines));
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Works like named but sets the skull owner so the item shows the target's head. If the meta
     * is not a SkullMeta, it falls back to a plain named head.
     */
    private ItemStack playerHead(Player owner, String name, List<String> lore) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        if (!(item.getItemMeta() instanceof org.bukkit.inventory.meta.SkullMeta meta)) {
            return named(Material.PLAYER_HEAD, name, lore);
        }
        meta.setOwningPlayer(owner);
        meta.displayName(Component.text(Color.colorize(name)));
        if (!lore.isEmpty()) {
            List<Component> lines = new ArrayList<>();
            for (String line : lore) {
                lines.add(Component.text(Color.colorize(line)));
            }
            meta.lore(new ArrayList<>(lines));
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns baseLore itself when the permission is held. Otherwise it returns a copy with a red
     * Requires line appended, so callers can pass an immutable List.of.
     */
    private List<String> withPermissionLore(Player player, String permission, List<String> baseLore) {
        if (HudAccess.has(player, permission)) {
            return baseLore;
        }
        List<String> lore = new ArrayList<>(baseLore);
        lore.add("&cRequires: &f" + permission);
        return lore;
    }

    /**
     * Reads the title text from config at path, falling back to the given default, and colorizes
     * it.
     */
    private Component title(String path, String fallback) {
        String raw = plugin.config().getString(path, fallback);
        return Component.text(Color.colorize(raw));
    }

    /**
     * Tags an inventory with its menu kind; show reads it back through getHolder to choose the
     * back action, title, button style and click routing. getInventory returns null, so the holder
     * never refers back to its inventory.
     */
    public record Holder(GuiKind kind) implements InventoryHolder {
                @Override
                public Inventory getInventory() {
                    return null;
                }
            }

    /**
     * Menu kinds passed through show to handleClick; every constant has a branch in handleClick's
     * switch.
     */
    public enum GuiKind {
        MAIN,
        MODE,
        OPTIONS,
        TARGET,
        POI,
        FAVORITES,
        QUEST_ROUTES,
        PLAYER_LIST
    }
}
