/*
 * Builds the chest-inventory menus that let a player switch their minimap on or off, change its
 * display settings and manage their own markers, and turns clicks in those menus into changes on
 * the player's Minimap. Each menu inventory is tagged with a MenuHolder that carries a MenuType.
 * onInventoryClick cancels the click and routes it by that type and by the clicked slot, so each
 * opener's slot layout must match its handler. Per-player hidden markers and hidden categories are
 * kept in memory. Shared markers live in a registry keyed by owner and marker name, and each one
 * is copied as a "public::" layer into every other player's minimap. After a minimap is enabled,
 * public layers are applied first and the hidden filter runs second.
 */
package sk.dalsalio.minimap.menu;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.compat.LegacyPlatform;
import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.config.Config;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.MinimapPreset;
import sk.dalsalio.minimap.map.MinimapScreenPosition;
import sk.dalsalio.minimap.map.MinimapShape;
import sk.dalsalio.minimap.map.MinimapSize;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.icon.MinimapIcon;
import sk.dalsalio.minimap.map.marker.MarkerCategory;
import sk.dalsalio.minimap.map.marker.MarkerMinimapLayer;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;
import sk.dalsalio.minimap.radar.RadarCategory;
import sk.dalsalio.minimap.storage.DatabaseMarkerModel;

/**
 * One listener instance holds all menu state for all players. The hidden sets exist only in memory
 * and are cleared when a player quits. The public registry is not cleared on quit, so a shared
 * marker stays mirrored after its owner leaves. The registry can be rebuilt from storage through
 * loadStoredPublicMarkers.
 */
public class EnomapMenuListener implements Listener {

    private static final String MAIN_TITLE = ChatColor.DARK_AQUA + "Dalsalio Minimap";
    /**
     * Marker list screens pass this title straight to Bukkit.createInventory, so unlike filledMenu
     * screens it gets no extra AQUA prefix.
     */
    private static final String REMOVE_TITLE = ChatColor.DARK_RED + "Remove Marker";
    private static final String MARKERS_TITLE = ChatColor.DARK_GREEN + "My Markers";
    private static final String CATEGORIES_TITLE = ChatColor.DARK_BLUE + "Marker Categories";

    /**
     * Layer names that start with this prefix are copies of another player's shared marker.
     * isOwnedCustomMarker excludes them, so a copy never appears in the viewer's own marker lists.
     */
    private static final String PUBLIC_PREFIX = "public::";

    private final DalsalioMinimap plugin;
    private final MarkerWizard markerWizard;
    /**
     * Maps each player UUID to the layer names that player has hidden. openToggleMarkersMenu
     * prunes the set to markers the player still owns. removeMarker drops the entry for a deleted
     * marker.
     */
    private final Map<UUID, Set<String>> hiddenMarkers = new HashMap<>();
    /**
     * Maps each player UUID to the categories whose owned and public markers that player has
     * hidden. A marker counts as visible only when neither its name nor its category is hidden.
     */
    private final Map<UUID, Set<MarkerCategory>> hiddenCategories = new HashMap<>();
    /**
     * Registry of shared markers. Each entry is a snapshot of the marker's icon, position and
     * metadata taken when it was published or restored. Every mirrored "public::" layer is built
     * from it, and it is what a newly enabled minimap receives in applyPublicMarkers.
     */
    private final Map<PublicMarkerKey, PublicMarkerData> publicMarkers = new HashMap<>();

    /**
     * The wizard gets a reference back to this listener, so it can use the public marker hooks
     * below.
     */
    public EnomapMenuListener(DalsalioMinimap plugin) {
        this.plugin = plugin;
        this.markerWizard = new MarkerWizard(plugin, this);
    }

    public MarkerWizard markerWizard() {
        return this.markerWizard;
    }

    /**
     * True for layer names built by publicLayerKey. No null check is made, so the key must not be
     * null.
     */
    public static boolean isPublicLayerKey(String key) {
        return key.startsWith(PUBLIC_PREFIX);
    }

    /**
     * Joins the prefix, the owner UUID and the marker name with "::". For example, owner U and
     * marker "Home" give "public::U::Home", the name under which viewers store the copy.
     */
    public static String publicLayerKey(UUID owner, String markerName) {
        return PUBLIC_PREFIX + owner + "::" + markerName;
    }

    /**
     * Hook for markers deleted outside this menu. If the marker was never public, unpublishMarker
     * finds no registry entry and does nothing.
     */
    public void onMarkerRemoved(UUID owner, String markerName) {
        this.unpublishMarker(owner, markerName);
    }

    /**
     * Moves a shared marker's registry entry from the old name to the new one. Private markers
     * return at once. Old-named copies are removed from every map, and the owner's map simply has
     * none. The copy is then rebuilt under the new name for every map except the owner's, so
     * viewers see the renamed marker without relogging.
     */
    public void onMarkerRenamed(UUID owner, String oldName, String newName) {
        PublicMarkerKey oldKey = new PublicMarkerKey(owner, oldName);
        PublicMarkerData data = this.publicMarkers.remove(oldKey);
        if (data == null) {
            return;
        }
        for (Minimap map : this.plugin.minimapListener().getPlayerMinimaps().values()) {
            this.removePublicLayer(map, oldKey);
        }
        PublicMarkerKey newKey = new PublicMarkerKey(owner, newName);
        this.publicMarkers.put(newKey, data);
        for (Minimap map : this.plugin.minimapListener().getPlayerMinimaps().values()) {
            if (!map.holder().getUniqueId().equals(owner)) {
                this.addPublicLayer(map, newKey, data);
            }
        }
    }

    /**
     * Records are immutable, so the snapshot is rebuilt with only the category swapped.
     * addPublicLayer replaces any existing copy under the same layer name and despawns it first,
     * so re-adding works as an update. The visibility check then uses each viewer's hidden
     * categories against the new category.
     */
    public void onMarkerCategoryChanged(UUID owner, String markerName, MarkerCategory category) {
        PublicMarkerKey key = new PublicMarkerKey(owner, markerName);
        PublicMarkerData data = this.publicMarkers.get(key);
        if (data == null) {
            return;
        }
        PublicMarkerData updated = new PublicMarkerData(data.icon(), data.world(), data.x(), data.z(), data.keepOnEdge(), data.depth(), data.maxVisibleDistance(), category, data.createdAt(), data.expiresAt());
        this.publicMarkers.put(key, updated);
        for (Minimap map : this.plugin.minimapListener().getPlayerMinimaps().values()) {
            if (!map.holder().getUniqueId().equals(owner)) {
                this.addPublicLayer(map, key, updated);
            }
        }
    }

    /**
     * The holder must exist before Bukkit.createInventory and only receives the inventory
     * afterwards, so the assignment follows creation. Every slot is filled with a gray pane named
     * " ", and callers overwrite only the slots they use. A click on filler therefore matches no
     * handler case. The title always gets an AQUA prefix.
     */
    private Inventory filledMenu(MenuType type, int size, String title) {
        MenuHolder holder = new MenuHolder(type);
        Inventory inventory = Bukkit.createInventory(holder, size, ChatColor.AQUA + title);
        holder.inventory(inventory);
        for (int i = 0; i < size; i++) {
            inventory.setItem(i, this.menuItem(Material.GRAY_STAINED_GLASS_PANE, " "));
        }
        return inventory;
    }

    /**
     * Whether the minimap is "ON" is judged only by getPlayerMinimap returning non-null. The items
     * sit in slots 10, 12, 14 and 16, which are the slots handleMainClick reacts to.
     */
    public void openMainMenu(Player player) {
        Inventory inventory = this.filledMenu(MenuType.MAIN, 45, "Dalsalio Minimap");
        boolean enabled = this.plugin.getPlayerMinimap(player) != null;
        inventory.setItem(10, this.menuItem(enabled ? Material.LIME_DYE : Material.GRAY_DYE, ChatColor.AQUA + "Minimap: " + (enabled ? "ON" : "OFF"), ChatColor.GRAY + "Click to " + (enabled ? "disable" : "enable")));
        inventory.setItem(12, this.menuItem(Material.PAPER, ChatColor.AQUA + "Display Settings", ChatColor.GRAY + "Layout, appearance, radar and saved views"));
        inventory.setItem(14, this.menuItem(Material.ORANGE_DYE, ChatColor.AQUA + "Fullscreen", ChatColor.GRAY + "Open the fullscreen map"));
        inventory.setItem(16, this.menuItem(Material.CHEST, ChatColor.AQUA + "Marker Menu", ChatColor.GRAY + "Create and manage your markers"));
        player.openInventory(inventory);
    }

    /**
     * ensureEnabledMinimap may switch the minimap on as a side effect. A null result means
     * enabling failed and the player was already told. Slot positions here must stay in step with
     * handleDisplayClick.
     */
    public void openDisplayMenu(Player player) {
        try {
            if (this.ensureEnabledMinimap(player) == null) {
                return;
            }
        }
        catch (Exception exception) {
            this.plugin.getLogger().warning("Could not open minimap display settings: " + exception.getMessage());
            player.sendMessage(ChatColor.RED + "Could not open display settings.");
            return;
        }
        Inventory inventory = this.filledMenu(MenuType.DISPLAY, 45, "Display Settings");
        inventory.setItem(10, this.menuItem(Material.MAP, ChatColor.AQUA + "Map Layout", "Size, shape and screen position"));
        inventory.setItem(12, this.menuItem(Material.PAINTING, ChatColor.AQUA + "Appearance", "Map lighting and frame style"));
        inventory.setItem(14, this.menuItem(Material.COMPASS, ChatColor.AQUA + "Entity Radar", "Radar visibility and mob / NPC groups"));
        inventory.setItem(16, this.menuItem(Material.SPYGLASS, ChatColor.AQUA + "Behavior", "Coordinates and automatic combat zoom"));
        inventory.setItem(22, this.menuItem(Material.BOOK, ChatColor.AQUA + "Saved Views", "Save or load your three presets"));
        inventory.setItem(31, this.menuItem(Material.ARROW, ChatColor.AQUA + "Back", "Return to minimap menu"));
        inventory.setItem(34, this.menuItem(Material.FILLED_MAP, ChatColor.AQUA + "Fullscreen", "Open the fullscreen map"));
        player.openInventory(inventory);
    }

    /**
     * Builds all five settings screens from the player's current Minimap values. It is also called
     * after every change to redraw the screen. A non-settings MenuType throws in the title switch,
     * and the catch below reports that as a failed open. Each case's slots must match the same
     * case in handleSettingsClick.
     */
    private void openSettingsMenu(Player player, MenuType settingsMenu) {
        try {
            Minimap map = this.ensureEnabledMinimap(player);
            if (map == null) {
                return;
            }
            String title = switch (settingsMenu) {
                case LAYOUT -> "Map Layout";
                case APPEARANCE -> "Appearance";
                case RADAR -> "Entity Radar";
                case BEHAVIOR -> "Behavior";
                case PRESETS -> "Saved Views";
                default -> throw new IllegalArgumentException("Not a settings menu: " + settingsMenu);
            };
            Inventory inventory = this.filledMenu(settingsMenu, 45, title);
            switch (settingsMenu) {
                case LAYOUT: {
                    // Sizes go to slots 10, 11 and 12 in this order, matching the cases that set
                    // SMALL, MEDIUM and LARGE.
                    MinimapSize[] sizes = new MinimapSize[]{MinimapSize.SMALL, MinimapSize.MEDIUM, MinimapSize.LARGE};
                    for (int i = 0; i < sizes.length; ++i) {
                        inventory.setItem(10 + i, this.sizeItem(sizes[i], map.size()));
                    }
                    inventory.setItem(14, this.menuItem(Material.SUNFLOWER, ChatColor.AQUA + "Circle", map.shape() == MinimapShape.CIRCLE ? "Selected" : "Click to select"));
                    inventory.setItem(15, this.menuItem(Material.IRON_BLOCK, ChatColor.AQUA + "Square", map.shape() == MinimapShape.SQUARE ? "Selected" : "Click to select"));
                    inventory.setItem(16, this.menuItem(Material.ARROW, ChatColor.AQUA + "Position: " + map.screenPosition(), "Click to switch LEFT / RIGHT"));
                    break;
                }
                case APPEARANCE: {
                    // The array index doubles as the colour profile number. A profile of 2
                    // highlights "Vivid" in slot 12, and a click on slot 12 stores 12 - 10 = 2.
                    String[] profiles = new String[]{"Original", "Natural", "Vivid"};
                    for (int i = 0; i < profiles.length; ++i) {
                        inventory.setItem(10 + i, this.menuItem(map.colorProfile() == i ? Material.LIME_DYE : Material.GRAY_DYE, ChatColor.AQUA + "Lighting: " + profiles[i], map.colorProfile() == i ? "Selected" : "Click to select"));
                    }
                    // frames and frameItems are parallel arrays indexed by frame style number and
                    // placed in slots 19 to 24. For example, style 3 puts an emerald named "Frame:
                    // Inferno" in slot 22.
                    String[] frames = new String[]{"Dalsalio", "Frostbound", "Corsair", "Inferno", "Wildwood", "Astral"};
                    Material[] frameItems = new Material[]{Material.IRON_NUGGET, Material.LAPIS_LAZULI, Material.GOLD_NUGGET, Material.EMERALD, Material.REDSTONE, Material.OBSIDIAN};
                    for (int i = 0; i < frames.length; ++i) {
                        inventory.setItem(19 + i, this.menuItem(frameItems[i], ChatColor.AQUA + "Frame: " + frames[i], map.frameStyle() == i ? "Selected" : "Click to select"));
                    }
                    // The label reflects frameFollowsTheme. A click on slot 25 in
                    // handleSettingsClick only ever sets it to true.
                    inventory.setItem(25, this.menuItem(Material.PAINTING, ChatColor.AQUA + "Follow HUD theme", map.frameFollowsTheme() ? "Selected" : "Click to follow your HUD theme"));
                    break;
                }
                case RADAR: {
                    inventory.setItem(13, this.menuItem(Material.COMPASS, ChatColor.AQUA + "Entity Radar: " + EnomapMenuListener.onOff(map.radarMasterEnabled()), "Show or hide all radar dots"));
                    // Each radar category i goes in slot 20 + 2i, and radarColors[i] gives its dye
                    // while enabled. Category 1, for instance, lands in slot 22 with a yellow dye.
                    // The handler reverses this with (slot - 20) / 2.
                    RadarCategory[] categories = RadarCategory.values();
                    Material[] radarColors = new Material[]{Material.RED_DYE, Material.YELLOW_DYE, Material.LIME_DYE};
                    for (int i = 0; i < categories.length; ++i) {
                        inventory.setItem(20 + i * 2, this.menuItem(map.radarEnabled(categories[i]) ? radarColors[i] : Material.GRAY_DYE, ChatColor.AQUA + categories[i].label() + ": " + EnomapMenuListener.onOff(map.radarEnabled(categories[i])), "Click to toggle this group"));
                    }
                    break;
                }
                case BEHAVIOR: {
                    inventory.setItem(11, this.menuItem(Material.MAP, ChatColor.AQUA + "Coordinates XYZ: " + EnomapMenuListener.onOff(map.coordinatesEnabled()), "Click to toggle"));
                    inventory.setItem(15, this.menuItem(Material.SPYGLASS, ChatColor.AQUA + "Combat Zoom: " + EnomapMenuListener.onOff(map.combatZoomEnabled()), "Automatically zoom during combat"));
                    break;
                }
                case PRESETS: {
                    // Preset indexes 0, 1 and 2 go in slots 11, 13 and 15.
                    for (int i = 0; i < 3; ++i) {
                        inventory.setItem(11 + i * 2, this.presetItem(map, i));
                    }
                    break;
                }
            }
            // The two navigation slots are handled in handleSettingsClick before the minimap is
            // looked up, so they work the same on every settings screen.
            inventory.setItem(31, this.menuItem(Material.ARROW, ChatColor.AQUA + "Back", "Return to display settings"));
            inventory.setItem(35, this.menuItem(Material.CHEST, ChatColor.AQUA + "Main Menu", "Return to minimap menu"));
            player.openInventory(inventory);
        }
        catch (Exception exception) {
            this.plugin.getLogger().warning("Could not open minimap display settings: " + exception.getMessage());
            player.sendMessage(ChatColor.RED + "Could not open display settings.");
        }
    }

    /**
     * Slots 10, 12, 14, 16 and 31 are the ones handleMarkerHubClick reacts to.
     */
    public void openMarkerMenu(Player player) {
        Inventory inventory = this.filledMenu(MenuType.MARKER_HUB, 45, "Marker Menu");
        inventory.setItem(10, this.menuItem(Material.WRITABLE_BOOK, ChatColor.AQUA + "Add Marker", "Choose category, icon, visibility and location"));
        inventory.setItem(12, this.menuItem(Material.ENDER_EYE, ChatColor.AQUA + "My Markers", "Show / hide your markers", "Shift-click a marker to switch public / private"));
        inventory.setItem(14, this.menuItem(Material.HOPPER, ChatColor.AQUA + "Marker Categories", "Show / hide waypoint and quest categories"));
        inventory.setItem(16, this.menuItem(Material.BARRIER, ChatColor.AQUA + "Remove Marker", "Remove one of your personal markers"));
        inventory.setItem(31, this.menuItem(Material.ARROW, ChatColor.AQUA + "Back", "Return to minimap menu"));
        player.openInventory(inventory);
    }

    /**
     * Turns a flag into the "ON" or "OFF" suffix shown on menu labels.
     */
    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    /**
     * Shows a writable book for an empty preset or a missing map, and a book listing the stored
     * position, size, shape, danger ring and fog flags otherwise. Preset indexes start at 0 but
     * are shown from 1, so index 2 reads "Preset 3".
     */
    private ItemStack presetItem(Minimap map, int slot) {
        MinimapPreset preset = map != null ? map.preset(slot) : null;
        if (preset == null) {
            return this.menuItem(Material.WRITABLE_BOOK, ChatColor.YELLOW + "Preset " + (slot + 1), ChatColor.GRAY + "Left click = load", ChatColor.GRAY + "Right click = save current", ChatColor.DARK_GRAY + "Status: empty");
        }
        return this.menuItem(Material.BOOK, ChatColor.YELLOW + "Preset " + (slot + 1), ChatColor.GRAY + preset.position().name() + ", " + preset.size().name() + ", " + preset.shape().name(), ChatColor.GRAY + "Danger ring: " + (preset.dangerRingEnabled() ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"), ChatColor.GRAY + "Fog style: " + (preset.fogStylingEnabled() ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"), ChatColor.GRAY + "Left click = load", ChatColor.GRAY + "Right click = overwrite");
    }

    /**
     * The switch expression has no default, so the language forces a case for every MinimapSize
     * constant. A new size constant needs a material here before this compiles. The selected size
     * gets green text and the glint flag set to true.
     */
    private ItemStack sizeItem(MinimapSize size, MinimapSize active) {
        boolean selected = size == active;
        Material material = switch (size) {
            case SMALL -> Material.GOLD_NUGGET;
            case MEDIUM -> Material.GOLD_INGOT;
            case LARGE -> Material.GOLD_BLOCK;
        };
        ItemStack item = this.menuItem(material, (selected ? String.valueOf(ChatColor.GREEN) : String.valueOf(ChatColor.WHITE)) + "Size: " + size.name(), selected ? ChatColor.GREEN + "Selected" : ChatColor.GRAY + "Click to set " + size.name());
        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta != null) {
            LegacyPlatform.glint(itemMeta, selected);
            item.setItemMeta(itemMeta);
        }
        return item;
    }

    /**
     * When the item type has no meta, a bare item is returned with no name or lore. Lore lines go
     * through List.of, which throws NullPointerException on a null element, so callers must never
     * pass null lore. Attribute tooltips are hidden so only the menu text shows.
     */
    private ItemStack menuItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(name);
        meta.setLore(List.of(lore));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Menus are recognised only by their MenuHolder, not by title. Every click in a menu view is
     * cancelled, including clicks in the player's own lower inventory. Only clicks inside the top
     * inventory are then routed, by menu type and raw slot number.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player)event.getWhoClicked();
        if (!(event.getView().getTopInventory().getHolder() instanceof MenuHolder)) {
            return;
        }
        MenuHolder menu = (MenuHolder)event.getView().getTopInventory().getHolder();
        // Cancelling before the clicked-inventory check blocks shift-clicks from the player's own
        // inventory, which would otherwise move items into the menu.
        event.setCancelled(true);
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            return;
        }
        switch (menu.type()) {
            case MAIN: {
                this.handleMainClick(player, event.getSlot(), event.isRightClick());
                break;
            }
            case DISPLAY: {
                this.handleDisplayClick(player, event.getSlot());
                break;
            }
            case LAYOUT:
            case APPEARANCE:
            case RADAR:
            case BEHAVIOR:
            case PRESETS: {
                this.handleSettingsClick(player, menu.type(), event.getSlot(), event.isRightClick());
                break;
            }
            case MARKER_HUB: {
                this.handleMarkerHubClick(player, event.getSlot());
                break;
            }
            case REMOVE_MARKER: {
                this.handleRemoveClick(player, menu, event.getSlot());
                break;
            }
            case TOGGLE_MARKERS: {
                this.handleToggleMarkersClick(player, menu, event.getSlot(), event.isShiftClick());
                break;
            }
            case TOGGLE_CATEGORIES: {
                this.handleToggleCategoriesClick(player, event.getSlot());
            }
        }
    }

    /**
     * Hidden markers and categories are forgotten on quit, so a rejoining player sees everything
     * again. The public registry is left as it is.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        this.hiddenMarkers.remove(event.getPlayer().getUniqueId());
        this.hiddenCategories.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Drags span several slots and arrive as a separate event, so they are blocked here for any
     * menu view.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof MenuHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Slot 10 toggles the minimap and then reopens this menu so the ON/OFF label is redrawn. Slot
     * 14 runs the fullscreen command as the player. An exception from toggling is shown to the
     * player together with its message.
     */
    private void handleMainClick(Player player, int slot, boolean right) {
        try {
            switch (slot) {
                case 10: {
                    this.toggleEnabled(player);
                    this.openMainMenu(player);
                    break;
                }
                case 12: {
                    this.openDisplayMenu(player);
                    break;
                }
                case 14: {
                    player.performCommand("enohud map fullscreen");
                    break;
                }
                case 16: {
                    this.openMarkerMenu(player);
                }
            }
        }
        catch (Exception exception) {
            player.sendMessage(ChatColor.RED + "Could not update minimap: " + exception.getMessage());
        }
    }

    /**
     * Each settings slot opens its own screen through openSettingsMenu, which does its own error
     * handling. Slot 31 returns to the main menu, and slot 34 runs the fullscreen command as the
     * player.
     */
    private void handleDisplayClick(Player player, int slot) {
        switch (slot) {
            case 10: {
                this.openSettingsMenu(player, MenuType.LAYOUT);
                break;
            }
            case 12: {
                this.openSettingsMenu(player, MenuType.APPEARANCE);
                break;
            }
            case 14: {
                this.openSettingsMenu(player, MenuType.RADAR);
                break;
            }
            case 16: {
                this.openSettingsMenu(player, MenuType.BEHAVIOR);
                break;
            }
            case 22: {
                this.openSettingsMenu(player, MenuType.PRESETS);
                break;
            }
            case 31: {
                this.openMainMenu(player);
                break;
            }
            case 34: {
                player.performCommand("enohud map fullscreen");
                break;
            }
        }
    }

    /**
     * changed starts true and is cleared only by each inner default, so the refresh chain at the
     * bottom runs only for recognised option slots. The navigation slots are tested before
     * ensureEnabledMinimap, so going back never switches the minimap on.
     */
    private void handleSettingsClick(Player player, MenuType settingsMenu, int slot, boolean right) {
        try {
            if (slot == 31) {
                this.openDisplayMenu(player);
                return;
            }
            if (slot == 35) {
                this.openMainMenu(player);
                return;
            }
            Minimap map = this.ensureEnabledMinimap(player);
            if (map == null) {
                return;
            }
            boolean changed = true;
            switch (settingsMenu) {
                case LAYOUT: {
                    switch (slot) {
                        case 10: {
                            map.size(MinimapSize.SMALL);
                            break;
                        }
                        case 11: {
                            map.size(MinimapSize.MEDIUM);
                            break;
                        }
                        case 12: {
                            map.size(MinimapSize.LARGE);
                            break;
                        }
                        case 14: {
                            map.shape(MinimapShape.CIRCLE);
                            break;
                        }
                        case 15: {
                            map.shape(MinimapShape.SQUARE);
                            break;
                        }
                        case 16: {
                            // Flips between the two positions. Any value other than RIGHT,
                            // including LEFT, becomes RIGHT.
                            map.screenPosition(map.screenPosition() == MinimapScreenPosition.RIGHT ? MinimapScreenPosition.LEFT : MinimapScreenPosition.RIGHT);
                            break;
                        }
                        default: {
                            changed = false;
                        }
                    }
                    break;
                }
                case APPEARANCE: {
                    switch (slot) {
                        case 10: 
                        case 11: 
                        case 12: {
                            // Reverses the slot layout. A click on slot 11 stores profile 1, which
                            // is "Natural".
                            map.colorProfile(slot - 10);
                            break;
                        }
                        case 19: 
                        case 20: 
                        case 21: 
                        case 22: 
                        case 23: 
                        case 24: {
                            // A click on slot 21 stores frame style 21 - 19 = 2, which is
                            // "Corsair".
                            map.frameStyle(slot - 19);
                            break;
                        }
                        case 25: {
                            map.frameFollowsTheme(true);
                            break;
                        }
                        default: {
                            changed = false;
                        }
                    }
                    break;
                }
                case RADAR: {
                    switch (slot) {
                        case 13: {
                            map.radarMasterEnabled(!map.radarMasterEnabled());
                            break;
                        }
                        case 20: 
                        case 22: 
                        case 24: {
                            // A click on slot 24 gives (24 - 20) / 2 = 2, the third RadarCategory,
                            // whose enabled flag is then inverted.
                            RadarCategory category = RadarCategory.values()[(slot - 20) / 2];
                            map.radarEnabled(category, !map.radarEnabled(category));
                            break;
                        }
                        default: {
                            changed = false;
                        }
                    }
                    break;
                }
                case BEHAVIOR: {
                    switch (slot) {
                        case 11: {
                            map.coordinatesEnabled(!map.coordinatesEnabled());
                            break;
                        }
                        case 15: {
                            map.combatZoomEnabled(!map.combatZoomEnabled());
                            break;
                        }
                        default: {
                            changed = false;
                        }
                    }
                    break;
                }
                case PRESETS: {
                    if (slot == 11 || slot == 13 || slot == 15) {
                        // Slot 13 gives preset index (13 - 11) / 2 = 1. A right click saves into
                        // it and a left click loads it. changed stays true, so the refresh chain
                        // below also runs and the screen is redrawn.
                        this.usePreset(player, (slot - 11) / 2, right);
                        break;
                    }
                    changed = false;
                }
            }
            // The order matters. The map is respawned with its new settings, radar dots are
            // refreshed for it, and the hidden filter runs again so that markers the player hid
            // are despawned again after the respawn. The settings are then saved and the screen
            // reopened to show the new state.
            if (changed) {
                map.respawn(this.plugin);
                this.plugin.entityRadar().refresh(map);
                this.plugin.menuListener().applyHiddenMarkers(map);
                this.plugin.playerDataStorage().save(map);
                this.openSettingsMenu(player, settingsMenu);
            }
        }
        catch (Exception exception) {
            this.plugin.getLogger().warning("Minimap display update failed: " + exception.getMessage());
            player.sendMessage(ChatColor.RED + "Could not update display settings.");
        }
    }

    /**
     * Routes hub clicks to the wizard or to the three marker screens. Any exception only shows a
     * generic message, without logging it.
     */
    private void handleMarkerHubClick(Player player, int slot) {
        try {
            switch (slot) {
                case 10: { this.markerWizard.open(player); break; }
                case 12: { this.openToggleMarkersMenu(player); break; }
                case 14: { this.openCategoryMenu(player); break; }
                case 16: { this.openRemoveMenu(player); break; }
                case 31: { this.openMainMenu(player); }
            }
        } catch (Exception exception) { player.sendMessage(ChatColor.RED + "Could not open marker menu."); }
    }

    /**
     * Slot 49 is the back button. Any other slot is resolved through the holder's slot-to-name
     * map, and filler slots give null and are ignored. After a removal the menu is reopened. If
     * that removal was the last owned marker, openRemoveMenu sends the player to the main menu.
     */
    private void handleRemoveClick(Player player, MenuHolder menu, int slot) {
        if (slot == 49) {
            this.openMainMenu(player);
        } else {
            String markerName = menu.markerName(slot);
            if (markerName != null) {
                try {
                    this.removeMarker(player, markerName);
                    this.openRemoveMenu(player);
                }
                catch (Exception exception) {
                    this.plugin.getLogger().warning("Failed to remove marker '" + markerName + "' for " + player.getName() + ": " + exception.getMessage());
                    player.sendMessage(ChatColor.RED + "Could not remove marker. See server console.");
                }
            }
        }
    }

    /**
     * Shift-click switches a marker between public and private. A plain click shows or hides it
     * for this player only. The list is rebuilt afterwards so labels and dye colours match the new
     * state.
     */
    private void handleToggleMarkersClick(Player player, MenuHolder menu, int slot, boolean publicToggle) {
        if (slot == 49) {
            this.openMainMenu(player);
        } else {
            String markerName = menu.markerName(slot);
            if (markerName != null) {
                try {
                    if (publicToggle) {
                        this.toggleMarkerPublicity(player, markerName);
                    } else {
                        this.toggleMarkerVisibility(player, markerName);
                    }
                    this.openToggleMarkersMenu(player);
                }
                catch (Exception exception) {
                    this.plugin.getLogger().warning("Failed to toggle marker '" + markerName + "' for " + player.getName() + ": " + exception.getMessage());
                    player.sendMessage(ChatColor.RED + "Could not toggle marker. See server console.");
                }
            }
        }
    }

    /**
     * The enabling path does the same steps as ensureEnabledMinimap. Public layers are applied
     * before the hidden filter, so the filter also sees the copies that were just added. Disabling
     * goes through the minimap listener first and then clears the stored flag.
     */
    private void toggleEnabled(Player player) throws Exception {
        if (this.plugin.getPlayerMinimap(player) == null) {
            this.plugin.playerDataStorage().enableMinimap(player);
            this.plugin.playerDataStorage().restore(this.plugin, player);
            Minimap enabledMap = this.plugin.getPlayerMinimap(player);
            if (enabledMap != null) {
                this.applyPublicMarkers(enabledMap);
                this.applyHiddenMarkers(enabledMap);
            }
            player.sendMessage(ChatColor.GREEN + "Minimap enabled.");
        } else {
            this.plugin.minimapListener().disableMinimap(player);
            this.plugin.playerDataStorage().disableMinimap(player);
            player.sendMessage(ChatColor.RED + "Minimap disabled.");
        }
    }

    /**
     * Sets the size, respawns and updates the display, persists it, and confirms the new size to
     * the player.
     */
    private void setSize(Player player, MinimapSize size) throws Exception {
        Minimap map = this.ensureEnabledMinimap(player);
        if (map == null) {
            return;
        }
        map.size(size);
        map.respawn(this.plugin);
        map.update(this.plugin);
        this.plugin.playerDataStorage().save(map);
        player.sendMessage(ChatColor.YELLOW + "Minimap size set to " + size.name() + ".");
    }

    /**
     * Inverts the danger ring flag, then respawns, updates and saves the map. The message reads
     * the flag again after the change.
     */
    private void toggleDangerRing(Player player) throws Exception {
        Minimap map = this.ensureEnabledMinimap(player);
        if (map == null) {
            return;
        }
        map.dangerRingEnabled(!map.dangerRingEnabled());
        map.respawn(this.plugin);
        map.update(this.plugin);
        this.plugin.playerDataStorage().save(map);
        player.sendMessage(ChatColor.YELLOW + "Danger ring " + (map.dangerRingEnabled() ? "enabled" : "disabled") + ".");
    }

    /**
     * Inverts fog styling, then respawns, updates and saves the map before reporting the new
     * state.
     */
    private void toggleFogStyling(Player player) throws Exception {
        Minimap map = this.ensureEnabledMinimap(player);
        if (map == null) {
            return;
        }
        map.fogStylingEnabled(!map.fogStylingEnabled());
        map.respawn(this.plugin);
        map.update(this.plugin);
        this.plugin.playerDataStorage().save(map);
        player.sendMessage(ChatColor.YELLOW + "Fog styling " + (map.fogStylingEnabled() ? "enabled" : "disabled") + ".");
    }

    /**
     * Saving captures the map's current settings into the chosen slot and persists them. Loading
     * an empty slot only sends a hint. Loading a stored preset applies it to the map, respawns and
     * updates the display, and persists the result.
     */
    private void usePreset(Player player, int index, boolean save) throws Exception {
        Minimap map = this.ensureEnabledMinimap(player);
        if (map == null) {
            return;
        }
        if (save) {
            map.preset(index, MinimapPreset.capture(map));
            this.plugin.playerDataStorage().save(map);
            player.sendMessage(ChatColor.GREEN + "Preset " + (index + 1) + " saved.");
        } else {
            MinimapPreset preset = map.preset(index);
            if (preset == null) {
                player.sendMessage(ChatColor.RED + "Preset " + (index + 1) + " is empty. Right click to save current settings.");
            } else {
                preset.apply(map);
                map.respawn(this.plugin);
                map.update(this.plugin);
                this.plugin.playerDataStorage().save(map);
                player.sendMessage(ChatColor.GREEN + "Preset " + (index + 1) + " loaded.");
            }
        }
    }

    /**
     * Returns the live minimap when there is one. Otherwise it sets the stored enabled flag and
     * restores the player's saved minimap, then applies public and hidden markers. It returns null
     * and tells the player when the restore still leaves no minimap. Exceptions from storage reach
     * the caller's catch block.
     */
    private Minimap ensureEnabledMinimap(Player player) throws Exception {
        Minimap map = this.plugin.getPlayerMinimap(player);
        if (map != null) {
            return map;
        }
        this.plugin.playerDataStorage().enableMinimap(player);
        this.plugin.playerDataStorage().restore(this.plugin, player);
        Minimap enabled = this.plugin.getPlayerMinimap(player);
        if (enabled == null) {
            player.sendMessage(ChatColor.RED + "Minimap could not be enabled.");
            return null;
        }
        this.applyPublicMarkers(enabled);
        this.applyHiddenMarkers(enabled);
        return enabled;
    }

    /**
     * Lists the player's own markers in sorted order in a 54-slot chest. Only the first 45 get a
     * slot, which keeps the bottom row free for the back button in slot 49. With no owned markers
     * the player is told and sent to the main menu instead.
     */
    private void openRemoveMenu(Player player) throws Exception {
        Minimap map = this.ensureEnabledMinimap(player);
        if (map == null) {
            return;
        }
        List<Map.Entry<String, SecondaryMinimapLayer>> markers = this.ownedMarkers(map);
        if (markers.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "You have no custom markers to remove.");
            this.openMainMenu(player);
            return;
        }
        MenuHolder holder = new MenuHolder(MenuType.REMOVE_MARKER);
        Inventory inventory = Bukkit.createInventory(holder, 54, REMOVE_TITLE);
        holder.inventory(inventory);
        int slot = 0;
        for (Map.Entry<String, SecondaryMinimapLayer> entry : markers) {
            if (slot >= 45) break;
            String key = entry.getKey();
            // The slot-to-name map lets a click find the layer name without parsing the coloured
            // item name.
            holder.putMarker(slot, key);
            inventory.setItem(slot, this.markerItem(key, entry.getValue()));
            ++slot;
        }
        inventory.setItem(49, this.menuItem(Material.ARROW, ChatColor.GREEN + "Back", ChatColor.GRAY + "Return to main menu"));
        player.openInventory(inventory);
    }

    private void openToggleMarkersMenu(Player player) throws Exception {
        Minimap map = this.ensureEnabledMinimap(player);
        if (map == null) {
            return;
        }
        List<Map.Entry<String, SecondaryMinimapLayer>> markers = this.ownedMarkers(map);
        if (markers.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "You have no custom markers.");
            this.openMainMenu(player);
            return;
        }
        // Creates the player's hidden set if it is missing and keeps only names that are still
        // owned markers. Names of markers that disappeared some other way are dropped here.
        this.hiddenMarkers.computeIfAbsent(player.getUniqueId(), uuid -> new HashSet<>()).retainAll(markers.stream().map(Map.Entry::getKey).toList());
        MenuHolder holder = new MenuHolder(MenuType.TOGGLE_MARKERS);
        Inventory inventory = Bukkit.createInventory(holder, 54, MARKERS_TITLE);
        holder.inventory(inventory);
        int slot = 0;
        for (Map.Entry<String, SecondaryMinimapLayer> entry : markers) {
            if (slot >= 45) break;
            String marker = entry.getKey();
            holder.putMarker(slot, marker);
            inventory.setItem(slot, this.markerToggleItem(player, marker, entry.getValue()));
            ++slot;
        }
        inventory.setItem(49, this.menuItem(Material.ARROW, ChatColor.GREEN + "Back", ChatColor.GRAY + "Return to main menu"));
        player.openInventory(inventory);
    }

    /**
     * Categories are placed in slots 19 to 24 in a fixed order. handleToggleCategoriesClick must
     * map the same slots back to the same categories.
     */
    private void openCategoryMenu(Player player) throws Exception {
        Minimap map = this.ensureEnabledMinimap(player);
        if (map == null) {
            return;
        }
        MenuHolder holder = new MenuHolder(MenuType.TOGGLE_CATEGORIES);
        Inventory inventory = Bukkit.createInventory(holder, 54, CATEGORIES_TITLE);
        holder.inventory(inventory);
        MarkerCategory[] categories = new MarkerCategory[]{MarkerCategory.GENERAL, MarkerCategory.HOME, MarkerCategory.WARPS, MarkerCategory.PARTY, MarkerCategory.QUEST, MarkerCategory.DANGER};
        int[] slots = new int[]{19, 20, 21, 22, 23, 24};
        for (int index = 0; index < categories.length; ++index) {
            MarkerCategory category = categories[index];
            boolean hidden = this.isCategoryHidden(player, category);
            inventory.setItem(slots[index], this.menuItem(hidden ? Material.GRAY_DYE : Material.LIME_DYE, String.valueOf(hidden ? ChatColor.RED : ChatColor.GREEN) + category.name(), ChatColor.GRAY + "Click to " + (hidden ? "show" : "hide") + " this category"));
        }
        inventory.setItem(49, this.menuItem(Material.ARROW, ChatColor.GREEN + "Back", ChatColor.GRAY + "Return to main menu"));
        player.openInventory(inventory);
    }

    /**
     * Slots outside 19 to 24 and 49 give a null category and are ignored. After a toggle the menu
     * is rebuilt so the dye and wording flip.
     */
    private void handleToggleCategoriesClick(Player player, int slot) {
        if (slot == 49) {
            this.openMainMenu(player);
        } else {
            MarkerCategory category = switch (slot) {
                case 19 -> MarkerCategory.GENERAL;
                case 20 -> MarkerCategory.HOME;
                case 21 -> MarkerCategory.WARPS;
                case 22 -> MarkerCategory.PARTY;
                case 23 -> MarkerCategory.QUEST;
                case 24 -> MarkerCategory.DANGER;
                default -> null;
            };
            if (category != null) {
                try {
                    this.toggleCategoryVisibility(player, category);
                    this.openCategoryMenu(player);
                }
                catch (Exception exception) {
                    this.plugin.getLogger().warning("Failed to toggle category '" + category + "' for " + player.getName() + ": " + exception.getMessage());
                    player.sendMessage(ChatColor.RED + "Could not toggle marker category. See server console.");
                }
            }
        }
    }

    /**
     * Keeps only the player's own custom markers and sorts them by lower-cased name with a fixed
     * English locale. For example, "cave", "Beta" and "alpha" list as alpha, Beta, cave. Slot
     * order in the marker menus follows this sort.
     */
    private List<Map.Entry<String, SecondaryMinimapLayer>> ownedMarkers(Minimap map) {
        return map.secondaryLayers().entrySet().stream().filter(entry -> this.isOwnedCustomMarker(entry.getKey())).sorted(Comparator.comparing(entry -> entry.getKey().toLowerCase(Locale.ENGLISH))).toList();
    }

    /**
     * Any layer name that is not one of the reserved built-in names or prefixes counts as the
     * player's own marker. Mirrored "public::" copies are excluded too, so another player's shared
     * marker can be neither removed nor re-shared from the viewer's menus.
     */
    private boolean isOwnedCustomMarker(String layerName) {
        return !Objects.equals(layerName, "player") && !Objects.equals(layerName, "death_point") && !Objects.equals(layerName, "__coords__") && !layerName.startsWith("__radar::") && !layerName.startsWith("__betonquest::") && !layerName.startsWith("__party::") && !layerName.startsWith("__external::") && !isPublicLayerKey(layerName);
    }

    /**
     * Falls back to "unknown" when the layer is not drawn by an icon renderer or has no icon.
     */
    private ItemStack markerItem(String name, SecondaryMinimapLayer layer) {
        String iconKey = "unknown";
        if (layer.getRenderer() instanceof MinimapIconRenderer) {
            MinimapIconRenderer renderer = (MinimapIconRenderer)layer.getRenderer();
            if (renderer.icon() != null) {
                iconKey = renderer.icon().key();
            }
        }
        return this.menuItem(Material.RED_WOOL, String.valueOf(ChatColor.RED) + "Remove: " + name, String.valueOf(ChatColor.GRAY) + "Icon: " + iconKey, String.valueOf(ChatColor.GRAY) + "Click to delete this marker");
    }

    /**
     * Unlike the other actions this does not enable the minimap, and it only reports that it is
     * disabled. The layer is taken out of the map first. The marker is then unpublished so viewers
     * lose their copies, and its packets are despawned for the owner. The stale hidden entry is
     * dropped before the map is updated and saved.
     */
    private void removeMarker(Player player, String markerName) throws Exception {
        Minimap map = this.plugin.getPlayerMinimap(player);
        if (map == null) {
            player.sendMessage(String.valueOf(ChatColor.RED) + "Minimap is disabled.");
            return;
        }
        SecondaryMinimapLayer layer = map.secondaryLayers().remove(markerName);
        if (layer == null) {
            player.sendMessage(String.valueOf(ChatColor.RED) + "Marker '" + markerName + "' was not found.");
            return;
        }
        this.unpublishMarker(player.getUniqueId(), markerName);
        this.plugin.packetSender().despawnLayer(map.holder(), layer.getBaseLayer());
        this.hiddenMarkers.computeIfAbsent(player.getUniqueId(), uuid -> new HashSet<>()).remove(markerName);
        map.update(this.plugin);
        this.plugin.playerDataStorage().save(map);
        player.sendMessage(String.valueOf(ChatColor.GREEN) + "Marker '" + markerName + "' removed.");
    }

    /**
     * A marker shows as visible only when neither its own name nor its category is hidden. The
     * "Public" line comes from the in-memory registry, not from the layer's stored flag.
     */
    private ItemStack markerToggleItem(Player player, String name, SecondaryMinimapLayer layer) {
        boolean hidden = this.isMarkerHidden(player, name);
        MarkerCategory category = this.markerCategory(layer);
        boolean categoryHidden = this.isCategoryHidden(player, category);
        boolean publicMarker = this.publicMarkers.containsKey(new PublicMarkerKey(player.getUniqueId(), name));
        String iconKey = "unknown";
        if (layer.getRenderer() instanceof MinimapIconRenderer) {
            MinimapIconRenderer renderer = (MinimapIconRenderer)layer.getRenderer();
            if (renderer.icon() != null) {
                iconKey = renderer.icon().key();
            }
        }
        boolean visible = !hidden && !categoryHidden;
        return this.menuItem(visible ? Material.LIME_DYE : Material.GRAY_DYE, (visible ? String.valueOf(ChatColor.GREEN) : String.valueOf(ChatColor.RED)) + name + (visible ? " [VISIBLE]" : " [HIDDEN]"), String.valueOf(ChatColor.GRAY) + "Icon: " + iconKey, String.valueOf(ChatColor.GRAY) + "Category: " + category.name(), String.valueOf(ChatColor.GRAY) + "Public: " + (publicMarker ? String.valueOf(ChatColor.GREEN) + "YES" : String.valueOf(ChatColor.RED) + "NO"), String.valueOf(ChatColor.GRAY) + "Click = show/hide", String.valueOf(ChatColor.GRAY) + "Shift+Click = public/private");
    }

    /**
     * False when the player has never hidden anything, because no set exists for them yet.
     */
    public boolean isMarkerHidden(Player player, String markerName) {
        Set<String> hidden = this.hiddenMarkers.get(player.getUniqueId());
        return hidden != null && hidden.contains(markerName);
    }

    public boolean isCategoryHidden(Player player, MarkerCategory category) {
        Set<MarkerCategory> hidden = this.hiddenCategories.get(player.getUniqueId());
        return hidden != null && hidden.contains(category);
    }

    /**
     * Layers that are not marker layers are treated as GENERAL, so they follow that category's
     * toggle.
     */
    private MarkerCategory markerCategory(SecondaryMinimapLayer layer) {
        return layer instanceof MarkerMinimapLayer ? ((MarkerMinimapLayer)layer).getCategory() : MarkerCategory.GENERAL;
    }

    /**
     * Combines the per-marker and per-category hides, and ignores the world.
     */
    private boolean isLayerVisibleForPlayer(Player player, String layerName, SecondaryMinimapLayer layer) {
        return !this.isMarkerHidden(player, layerName) && !this.isCategoryHidden(player, this.markerCategory(layer));
    }

    /**
     * Hiding always despawns the layer. Showing removes the name from the set, but spawns the
     * layer only when its category is also visible and the layer has no world or the player's
     * current world. updateSecondaryLayer runs in both show cases.
     */
    public void toggleMarkerVisibility(Player player, String markerName) throws Exception {
        Minimap map = this.ensureEnabledMinimap(player);
        if (map == null) {
            return;
        }
        SecondaryMinimapLayer layer = map.secondaryLayers().get(markerName);
        if (layer == null) {
            player.sendMessage(String.valueOf(ChatColor.RED) + "Marker '" + markerName + "' was not found.");
            return;
        }
        Set<String> hidden = this.hiddenMarkers.computeIfAbsent(player.getUniqueId(), uuid -> new HashSet<>());
        if (!hidden.contains(markerName)) {
            hidden.add(markerName);
            this.plugin.packetSender().despawnLayer(map.holder(), layer.getBaseLayer());
            player.sendMessage(String.valueOf(ChatColor.YELLOW) + "Marker '" + markerName + "' is now hidden.");
        } else {
            hidden.remove(markerName);
            if (this.isLayerVisibleForPlayer(player, markerName, layer) && (layer.getWorld() == null || layer.getWorld().equals(player.getWorld()))) {
                this.plugin.packetSender().spawnLayer(map.holder(), layer.getBaseLayer());
            }
            map.updateSecondaryLayer(this.plugin, markerName);
            player.sendMessage(String.valueOf(ChatColor.GREEN) + "Marker '" + markerName + "' is now visible.");
        }
    }

    /**
     * Flips the category in the player's hidden set, then walks every layer in the map and acts
     * only on owned markers and public copies of that category.
     */
    public void toggleCategoryVisibility(Player player, MarkerCategory category) throws Exception {
        Minimap map = this.ensureEnabledMinimap(player);
        if (map == null) {
            return;
        }
        Set<MarkerCategory> hidden = this.hiddenCategories.computeIfAbsent(player.getUniqueId(), uuid -> new HashSet<>());
        boolean shouldHide = !hidden.contains(category);
        if (shouldHide) {
            hidden.add(category);
        } else {
            hidden.remove(category);
        }
        for (Map.Entry<String, SecondaryMinimapLayer> entry : map.secondaryLayers().entrySet()) {
            SecondaryMinimapLayer layer;
            String layerName = entry.getKey();
            // Built-in layers, and layers of any other category, are skipped. The layer variable
            // is assigned only when the name check passes.
            if (!this.isOwnedCustomMarker(layerName) && !isPublicLayerKey(layerName) || this.markerCategory(layer = entry.getValue()) != category) continue;
            if (shouldHide) {
                this.plugin.packetSender().despawnLayer(map.holder(), layer.getBaseLayer());
                continue;
            }
            // When a category is shown again, markers hidden one by one stay hidden, and markers
            // bound to another world stay unspawned.
            if (!this.isLayerVisibleForPlayer(player, layerName, layer) || layer.getWorld() != null && !layer.getWorld().equals(player.getWorld())) continue;
            this.plugin.packetSender().spawnLayer(map.holder(), layer.getBaseLayer());
            map.updateSecondaryLayer(this.plugin, layerName);
        }
        player.sendMessage(String.valueOf(shouldHide ? ChatColor.YELLOW : ChatColor.GREEN) + "Category " + category.name() + (shouldHide ? " hidden." : " visible."));
    }

    /**
     * The share permission check runs before anything else. Publishing requires an icon renderer
     * with a non-null icon, because the mirrored copies are rebuilt from that icon. The layer's
     * public flag is saved before the registry is updated, so the marker can be restored as public
     * when the player's minimap is enabled again.
     */
    public void toggleMarkerPublicity(Player player, String markerName) throws Exception {
        HudAccess.require(player, "dalsalio.minimap.markers.share");
        Minimap map = this.ensureEnabledMinimap(player);
        if (map == null) {
            return;
        }
        SecondaryMinimapLayer layer = map.secondaryLayers().get(markerName);
        if (layer == null) {
            player.sendMessage(ChatColor.RED + "Marker '" + markerName + "' was not found.");
            return;
        }
        PublicMarkerKey key = new PublicMarkerKey(player.getUniqueId(), markerName);
        if (this.publicMarkers.containsKey(key)) {
            if (layer instanceof MarkerMinimapLayer) {
                MarkerMinimapLayer markerLayer = (MarkerMinimapLayer)layer;
                markerLayer.setPublic(false);
            }
            this.unpublishMarker(player.getUniqueId(), markerName);
            this.plugin.playerDataStorage().save(map);
            player.sendMessage(String.valueOf(ChatColor.YELLOW) + "Marker '" + markerName + "' is now private.");
            return;
        }
        if (!(layer.getRenderer() instanceof MinimapIconRenderer)) {
            player.sendMessage(ChatColor.RED + "Marker '" + markerName + "' cannot be published (missing icon renderer).");
            return;
        }
        MinimapIconRenderer iconRenderer = (MinimapIconRenderer)layer.getRenderer();
        if (iconRenderer.icon() == null) {
            player.sendMessage(ChatColor.RED + "Marker '" + markerName + "' cannot be published (missing icon renderer).");
            return;
        }
        MarkerMinimapLayer markerLayer = layer instanceof MarkerMinimapLayer ? (MarkerMinimapLayer)layer : null;
        if (markerLayer != null) {
            markerLayer.setPublic(true);
        }
        this.plugin.playerDataStorage().save(map);
        // Layers that are not marker layers carry null for the visibility distance and the
        // timestamps. Their category is taken as GENERAL.
        PublicMarkerData data = new PublicMarkerData(iconRenderer.icon(), layer.getWorld(), layer.getPositionX(), layer.getPositionZ(), layer.isKeepOnEdge(), layer.getDepth(), markerLayer != null ? markerLayer.getMaxVisibleDistance() : null, this.markerCategory(layer), markerLayer != null ? markerLayer.getCreatedAt() : null, markerLayer != null ? markerLayer.getExpiresAt() : null);
        this.publicMarkers.put(key, data);
        for (Minimap otherMap : this.plugin.minimapListener().getPlayerMinimaps().values()) {
            // The owner already sees the original marker, so their own map gets no copy.
            if (otherMap.holder().getUniqueId().equals(player.getUniqueId())) continue;
            this.addPublicLayer(otherMap, key, data);
        }
        player.sendMessage(String.valueOf(ChatColor.GREEN) + "Marker '" + markerName + "' is now public.");
    }

    /**
     * Removes the registry entry and strips the copy from every loaded minimap. Maps without a
     * copy are unaffected. A name that was never public does nothing.
     */
    private void unpublishMarker(UUID owner, String markerName) {
        PublicMarkerKey key = new PublicMarkerKey(owner, markerName);
        PublicMarkerData data = this.publicMarkers.remove(key);
        if (data == null) {
            return;
        }
        for (Minimap otherMap : this.plugin.minimapListener().getPlayerMinimaps().values()) {
            this.removePublicLayer(otherMap, key);
        }
    }

    /**
     * Builds a fresh marker layer for the viewer from the snapshot, in the viewer's current world.
     * Any old copy under the same name is despawned before it is replaced. The new layer is always
     * stored, but it is spawned only when the viewer has not hidden it and its world matches.
     */
    private void addPublicLayer(Minimap target, PublicMarkerKey key, PublicMarkerData data) {
        String layerName = EnomapMenuListener.publicLayerKey(key.owner(), key.markerName());
        SecondaryMinimapLayer old = target.secondaryLayers().remove(layerName);
        if (old != null) {
            this.plugin.packetSender().despawnLayer(target.holder(), old.getBaseLayer());
        }
        MinimapLayer baseLayer = this.plugin.clientsideMinimapFactory().createMinimapLayer(target.holder().getWorld(), null);
        MarkerMinimapLayer layer = new MarkerMinimapLayer(baseLayer, new MinimapIconRenderer(data.icon()), true, data.keepOnEdge(), data.world(), data.x(), data.z(), data.depth(), data.maxVisibleDistance(), data.category(), data.createdAt(), data.expiresAt());
        target.secondaryLayers().put(layerName, layer);
        if (this.isLayerVisibleForPlayer(target.holder(), layerName, layer) && (layer.getWorld() == null || layer.getWorld().equals(target.holder().getWorld()))) {
            this.plugin.packetSender().spawnLayer(target.holder(), baseLayer);
            target.updateSecondaryLayer(this.plugin, layerName);
        }
    }

    /**
     * Takes the copy out of the viewer's layers and despawns it if there was one.
     */
    private void removePublicLayer(Minimap target, PublicMarkerKey key) {
        String layerName = EnomapMenuListener.publicLayerKey(key.owner(), key.markerName());
        SecondaryMinimapLayer layer = target.secondaryLayers().remove(layerName);
        if (layer != null) {
            this.plugin.packetSender().despawnLayer(target.holder(), layer.getBaseLayer());
        }
    }

    /**
     * First registers the map owner's own public markers, which may push them to everyone else.
     * Then it adds a copy of every other owner's shared marker to this map. Entries owned by this
     * map's player are skipped.
     */
    public void applyPublicMarkers(Minimap map) {
        this.restoreOwnedPublicMarkers(map);
        UUID mapOwner = map.holder().getUniqueId();
        for (Map.Entry<PublicMarkerKey, PublicMarkerData> entry : this.publicMarkers.entrySet()) {
            if (entry.getKey().owner().equals(mapOwner)) continue;
            this.addPublicLayer(map, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Re-registers every owned marker layer whose stored public flag is set and that has an icon
     * renderer. This makes markers saved as public shared again when their owner's minimap is
     * loaded.
     */
    public void restoreOwnedPublicMarkers(Minimap map) {
        for (Map.Entry<String, SecondaryMinimapLayer> entry : this.ownedMarkers(map)) {
            MarkerMinimapLayer layer;
            // The cast is assigned inside the condition, so isPublic and getRenderer are only read
            // on marker layers.
            if (!(entry.getValue() instanceof MarkerMinimapLayer) || !(layer = (MarkerMinimapLayer)entry.getValue()).isPublic() || !(layer.getRenderer() instanceof MinimapIconRenderer)) continue;
            MinimapIconRenderer iconRenderer = (MinimapIconRenderer)layer.getRenderer();
            this.registerPublic(map.holder().getUniqueId(), entry.getKey(), new PublicMarkerData(iconRenderer.icon(), layer.getWorld(), layer.getPositionX(), layer.getPositionZ(), layer.isKeepOnEdge(), layer.getDepth(), layer.getMaxVisibleDistance(), layer.getCategory(), layer.getCreatedAt(), layer.getExpiresAt()));
        }
    }

    /**
     * Record equality compares every component, so re-registering identical data skips the fan-out
     * to other maps. On the first registration previous is null, and data.equals(null) is false,
     * so every other loaded map receives the copy.
     */
    private void registerPublic(UUID owner, String markerName, PublicMarkerData data) {
        PublicMarkerKey key = new PublicMarkerKey(owner, markerName);
        PublicMarkerData previous = this.publicMarkers.put(key, data);
        if (data.equals(previous)) {
            return;
        }
        for (Minimap other : this.plugin.minimapListener().getPlayerMinimaps().values()) {
            if (other.holder().getUniqueId().equals(owner)) continue;
            this.addPublicLayer(other, key, data);
        }
    }

    /**
     * Seeds the registry from stored public markers. Entries missing an icon, location, world or
     * owning player are skipped. Positions are cut to block coordinates, edge-sticking comes from
     * the custom-marker config, and depth is fixed at 0.05. An exception stops the loop and is
     * only logged, and entries registered before it stay in place.
     */
    public void loadStoredPublicMarkers() {
        try {
            for (DatabaseMarkerModel marker : this.plugin.playerDataStorage().publicMarkers()) {
                MinimapIcon icon = this.plugin.iconProvider().getIcon(marker.getIcon());
                Location location = marker.getLocation();
                if (icon == null || location == null || location.getWorld() == null || marker.getPlayer() == null) continue;
                this.registerPublic(marker.getPlayer().getHolder(), marker.getName(), new PublicMarkerData(icon, location.getWorld(), location.getBlockX(), location.getBlockZ(), Config.instance().markers.customMarkers.stickToBorder, 0.05f, marker.getMaxVisibleDistance(), MarkerCategory.fromString(marker.getCategory()), marker.getCreatedAt(), marker.getExpiresAt()));
            }
        }
        catch (Exception exception) {
            this.plugin.getLogger().warning("Could not load shared minimap markers: " + exception.getMessage());
        }
    }

    /**
     * Only despawns packets for owned markers and public copies the player hides by name or
     * category. The layers stay in the map, so showing them again can respawn them.
     */
    public void applyHiddenMarkers(Minimap map) {
        for (Map.Entry<String, SecondaryMinimapLayer> entry : map.secondaryLayers().entrySet()) {
            if ((!this.isOwnedCustomMarker(entry.getKey()) && !isPublicLayerKey(entry.getKey())) || this.isLayerVisibleForPlayer(map.holder(), entry.getKey(), entry.getValue())) continue;
            this.plugin.packetSender().despawnLayer(map.holder(), entry.getValue().getBaseLayer());
        }
    }

    /**
     * Marks an inventory as one of these menus and records which screen it is. markerSlots is
     * filled only by the two marker list screens, to map a slot back to a layer name.
     */
    private static final class MenuHolder
    implements InventoryHolder {
        private final MenuType type;
        private final Map<Integer, String> markerSlots;
        private Inventory inventory;

        private MenuHolder(MenuType type) {
            this.markerSlots = new HashMap<Integer, String>();
            this.type = type;
        }

        /**
         * Every opener sets this right after creating the inventory, before the player can see it.
         */
        @NotNull
        public Inventory getInventory() {
            return this.inventory;
        }

        private void inventory(Inventory inventory) {
            this.inventory = inventory;
        }

        private MenuType type() {
            return this.type;
        }

        private void putMarker(int slot, String markerName) {
            this.markerSlots.put(slot, markerName);
        }

        private String markerName(int slot) {
            return this.markerSlots.get(slot);
        }
    }

    /**
     * Tells onInventoryClick which handler gets the click. The five settings values are also the
     * only ones openSettingsMenu accepts.
     */
    private static enum MenuType {
        MAIN,
        DISPLAY,
        LAYOUT,
        APPEARANCE,
        RADAR,
        BEHAVIOR,
        PRESETS,
        MARKER_HUB,
        REMOVE_MARKER,
        TOGGLE_MARKERS,
        TOGGLE_CATEGORIES;

    }

    /**
     * Identifies a shared marker by owner and marker name. Record equality makes it usable as a
     * map key, and publicLayerKey turns it into the layer name.
     */
    private record PublicMarkerKey(UUID owner, String markerName) {
    }

    /**
     * Snapshot used to rebuild a shared marker on other players' maps. The boxed fields may be
     * null for layers that carry no visibility distance or timestamps. registerPublic compares
     * whole snapshots by record equality.
     */
    private record PublicMarkerData(MinimapIcon icon, World world, int x, int z, boolean keepOnEdge, float depth, Integer maxVisibleDistance, MarkerCategory category, Long createdAt, Long expiresAt) {
    }
}
