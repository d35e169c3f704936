/*
 * Guides a player through making a map marker with a chain of chest menus (category, icon,
 * options, location) and chat prompts for the name and coordinates, then builds, saves and shows a
 * marker layer. Each player's progress is a Draft kept in a concurrent map keyed by UUID. Every
 * menu carries a Holder that records its draft and the step it was opened for, so clicks are
 * routed by that step, and menus left over from a replaced draft are ignored. Chat replies are
 * caught on the async chat thread and handed to the server thread, where acceptInput checks them
 * and moves the wizard on. A draft is dropped on cancel, on a successful finish or when the player
 * quits.
 */
package sk.dalsalio.minimap.menu;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.compat.LegacyPlatform;
import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.config.Config;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.icon.MarkerIcons;
import sk.dalsalio.minimap.map.icon.MinimapIcon;
import sk.dalsalio.minimap.map.marker.MarkerCategory;
import sk.dalsalio.minimap.map.marker.MarkerLimits;
import sk.dalsalio.minimap.map.marker.MarkerMinimapLayer;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;

public final class MarkerWizard implements Listener {
    /**
     * Index 0 is null, meaning unlimited, and is the default because rangeIndex starts at 0;
     * create then asks for the unlimited permission.
     */
    private static final Integer[] RANGES = {null, 64, 128, 256, 512, 1024, 2048, 50_000};
    /**
     * Lifetimes in minutes, with null meaning the marker never expires; finish turns the chosen
     * value into an epoch-millisecond deadline.
     */
    private static final Integer[] LIFETIMES = {null, 30, 60, 120, 1_440};
    /**
     * Six icons per page, three in the second row and three in the fourth row of a 54-slot menu;
     * the page maths in openIcons and onClick both divide by this length.
     */
    private static final int[] ICON_SLOTS = {10, 13, 16, 28, 31, 34};

    private final DalsalioMinimap plugin;
    private final EnomapMenuListener menus;
    /**
     * Concurrent because onChat reads it from the async chat thread while the server thread writes
     * it.
     */
    private final Map<UUID, Draft> drafts = new ConcurrentHashMap<>();

    /**
     * CATEGORY, ICON, OPTIONS and LOCATION are menus; NAME and COORDINATES mean the wizard is
     * waiting for a chat message.
     */
    private enum Step { CATEGORY, ICON, OPTIONS, NAME, COORDINATES, LOCATION }

    private static final class Draft {
        /**
         * Volatile because the server thread writes it and onChat reads it on the chat thread.
         */
        volatile Step step;
        MarkerCategory category = MarkerCategory.GENERAL;
        String icon;
        String name;
        boolean publicMarker;
        int rangeIndex;
        int lifetimeIndex;
        int page;
        /**
         * Null means the player's position at the moment of confirming is used.
         */
        Location location;
        /**
         * Keys shown by the last openIcons call, kept so that a clicked slot maps back to the same
         * list the player saw.
         */
        List<String> icons = List.of();
    }

    public MarkerWizard(DalsalioMinimap plugin, EnomapMenuListener menus) {
        this.plugin = plugin;
        this.menus = menus;
    }

    /**
     * Replaces any earlier draft, so clicks on a menu still open from that draft fail the holder
     * check in onClick.
     */
    public void open(Player player) {
        Draft draft = new Draft();
        drafts.put(player.getUniqueId(), draft);
        openCategories(player, draft);
    }

    /**
     * Sets draft.step, fills every slot with a filler pane, then puts Cancel at size - 5, the
     * middle of the bottom row (slot 40 for 45 slots, 49 for 54); onClick tests for that same
     * slot.
     */
    private Inventory inventory(Draft draft, Step step, int size, String title) {
        draft.step = step;
        Holder holder = new Holder(draft, step);
        Inventory inventory = Bukkit.createInventory(holder, size, ChatColor.AQUA + title);
        // The holder has to exist before Bukkit can create the inventory, so the inventory is
        // attached afterwards; onClick reads its size from here.
        holder.inventory = inventory;
        for (int i = 0; i < size; i++) inventory.setItem(i, item(Material.GRAY_STAINED_GLASS_PANE, " "));
        inventory.setItem(size - 5, item(Material.BARRIER, "Cancel", "Discard this marker draft"));
        return inventory;
    }

    private void openCategories(Player player, Draft draft) {
        Inventory inventory = inventory(draft, Step.CATEGORY, 45, "Marker - Category");
        MarkerCategory[] categories = MarkerCategory.values();
        // Categories go to slot 10 + ordinal and onClick maps slot - 10 back to the ordinal, so
        // both rely on enum order.
        for (int i = 0; i < categories.length; i++) {
            MarkerCategory category = categories[i];
            Material material = switch (category) {
                case HOME -> Material.RED_BED;
                case WARPS -> Material.ENDER_PEARL;
                case QUEST -> Material.WRITABLE_BOOK;
                case PARTY -> Material.PLAYER_HEAD;
                case DANGER -> Material.REDSTONE;
                default -> Material.MAP;
            };
            inventory.setItem(10 + i, item(material, category.name(), "Click to select category"));
        }
        player.openInventory(inventory);
    }

    private void openIcons(Player player, Draft draft) {
        draft.icons = MarkerIcons.selectable(plugin.iconProvider());
        // Ceiling division with a floor of one page: 13 icons give (13 + 5) / 6 = 3 pages, and no
        // icons still give 1.
        int pages = Math.max(1, (draft.icons.size() + ICON_SLOTS.length - 1) / ICON_SLOTS.length);
        // Clamps the page after onClick steps it or the icon list shrinks, e.g. a page of 3 with 3
        // pages becomes 2, and -1 becomes 0.
        draft.page = Math.max(0, Math.min(draft.page, pages - 1));
        Inventory inventory = inventory(draft, Step.ICON, 54, "Marker - Icon " + (draft.page + 1) + "/" + pages);
        for (int i = 0; i < ICON_SLOTS.length; i++) {
            // Page 2, position 0 gives index 12; the loop stops at the first index past the list.
            int index = draft.page * ICON_SLOTS.length + i;
            if (index >= draft.icons.size()) break;
            String key = draft.icons.get(index);
            inventory.setItem(ICON_SLOTS[i], iconItem(key, MarkerIcons.label(key), "Click to use this icon"));
        }
        // Arrows appear only where a move is possible, but onClick reacts to slots 45 and 53
        // anyway and relies on the clamp above to undo an out-of-range step.
        if (draft.page > 0) inventory.setItem(45, item(Material.ARROW, "Previous page"));
        inventory.setItem(47, item(Material.ARROW, "Back", "Return to category selection", "Category: " + draft.category));
        if (draft.page + 1 < pages) inventory.setItem(53, item(Material.ARROW, "Next page"));
        player.openInventory(inventory);
    }

    private void openOptions(Player player, Draft draft) {
        Inventory inventory = inventory(draft, Step.OPTIONS, 45, "Marker - Options");
        inventory.setItem(10, iconItem(draft.icon, "Icon: " + MarkerIcons.label(draft.icon), "Click to choose another icon"));
        inventory.setItem(12, item(draft.publicMarker ? Material.ENDER_EYE : Material.CHEST,
                "Visibility: " + (draft.publicMarker ? "PUBLIC" : "PRIVATE"),
                "Click to switch", "Public markers are shared with other players"));
        inventory.setItem(14, item(Material.COMPASS, "Visible range: " + rangeText(draft.rangeIndex), "Click to cycle maximum distance"));
        inventory.setItem(16, item(Material.CLOCK, "Expires: " + lifetimeText(draft.lifetimeIndex), "Click to cycle optional expiry"));
        inventory.setItem(22, item(Material.NAME_TAG, draft.name == null ? "Name this marker" : "Name: " + draft.name,
                "Click to type the name privately in chat"));
        inventory.setItem(30, item(Material.ARROW, "Back", "Choose another icon"));
        inventory.setItem(32, item(Material.LIME_DYE, "Next", "Choose marker name and location"));
        player.openInventory(inventory);
    }

    private void openLocation(Player player, Draft draft) {
        Inventory inventory = inventory(draft, Step.LOCATION, 45, "Marker - Location");
        // Shown only as a preview: a fixed location if one was typed, otherwise where the player
        // stands now.
        Location current = draft.location != null ? draft.location : player.getLocation();
        inventory.setItem(10, item(Material.COMPASS, "Current position", "Use where you stand when you confirm",
                "Click to use your current position"));
        inventory.setItem(12, item(Material.PAPER, "Enter coordinates", "Type x y z in chat, or x y z world",
                "Relative coordinates such as ~10 are supported"));
        inventory.setItem(14, item(Material.NAME_TAG, "Name: " + draft.name, "Click to edit the name"));
        inventory.setItem(16, iconItem(draft.icon, draft.category + " / " + MarkerIcons.label(draft.icon),
                draft.publicMarker ? "PUBLIC" : "PRIVATE", "Range: " + rangeText(draft.rangeIndex),
                "Expires: " + lifetimeText(draft.lifetimeIndex)));
        inventory.setItem(22, item(Material.FILLED_MAP, "Location: " + current.getWorld().getName(),
                current.getBlockX() + " " + current.getBlockY() + " " + current.getBlockZ(),
                draft.location == null ? "Uses your current position" : "Fixed coordinates"));
        inventory.setItem(30, item(Material.ARROW, "Back", "Return to marker options"));
        inventory.setItem(32, item(Material.LIME_DYE, "Create Marker", "Save this marker"));
        player.openInventory(inventory);
    }

    /**
     * Setting the step before closing the menu makes onChat and isAwaitingInput take the player's
     * next message; closing the menu does not drop the draft.
     */
    private void ask(Player player, Draft draft, Step step) {
        draft.step = step;
        player.closeInventory();
        player.sendMessage(ChatColor.AQUA + (step == Step.NAME
                ? "Type your marker name in chat (1-32 characters), or cancel."
                : "Type x y z [world] in chat, or cancel. Example: ~10 ~ ~-5"));
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Every click is cancelled while a wizard menu is on top, including clicks in the player's
        // own inventory, so no items move in or out.
        if (!(event.getWhoClicked() instanceof Player player) || !(event.getView().getTopInventory().getHolder() instanceof Holder holder)) return;
        event.setCancelled(true);
        // Only clicks in the menu itself lead to an action.
        if (event.getClickedInventory() != event.getView().getTopInventory()) return;
        Draft draft = drafts.get(player.getUniqueId());
        // A holder whose draft differs belongs to an older wizard run and is ignored.
        if (draft == null || holder.draft != draft) return;
        int slot = event.getSlot();
        if (slot == holder.inventory.getSize() - 5) { cancel(player); return; }
        // Switches on the step the menu was opened for, not draft.step, which a chat prompt may
        // have changed.
        switch (holder.step) {
            case CATEGORY -> {
                int index = slot - 10;
                if (index >= 0 && index < MarkerCategory.values().length) {
                    draft.category = MarkerCategory.values()[index];
                    openIcons(player, draft);
                }
            }
            case ICON -> {
                if (slot == 45) { draft.page--; openIcons(player, draft); return; }
                if (slot == 53) { draft.page++; openIcons(player, draft); return; }
                if (slot == 47) { openCategories(player, draft); return; }
                // Finds the slot's position in ICON_SLOTS, or -1: slot 31 gives 4, and on page 1
                // that is icon index 10.
                int iconSlot = IntStream.range(0, ICON_SLOTS.length).filter(i -> ICON_SLOTS[i] == slot).findFirst().orElse(-1);
                int index = draft.page * ICON_SLOTS.length + iconSlot;
                // iconSlot is tested first because a -1 on page 1 would give index 5, which can
                // still be inside the list.
                if (iconSlot < 0 || index >= draft.icons.size()) return;
                draft.icon = draft.icons.get(index);
                openOptions(player, draft);
            }
            case OPTIONS -> {
                switch (slot) {
                    case 10, 30 -> openIcons(player, draft);
                    case 12 -> { draft.publicMarker = !draft.publicMarker; openOptions(player, draft); }
                    // Cycles and wraps: index 7 (50,000) moves to 0 (unlimited).
                    case 14 -> { draft.rangeIndex = (draft.rangeIndex + 1) % RANGES.length; openOptions(player, draft); }
                    case 16 -> { draft.lifetimeIndex = (draft.lifetimeIndex + 1) % LIFETIMES.length; openOptions(player, draft); }
                    case 22 -> ask(player, draft, Step.NAME);
                    case 32 -> {
                        // Next needs a name; without one the player is asked for it, and a valid
                        // name then opens the location menu.
                        if (draft.name != null) openLocation(player, draft);
                        else ask(player, draft, Step.NAME);
                    }
                    default -> {}
                }
            }
            case LOCATION -> {
                switch (slot) {
                    // Clearing the location makes finish use the position at confirm time.
                    case 10 -> { draft.location = null; openLocation(player, draft); }
                    case 12 -> ask(player, draft, Step.COORDINATES);
                    case 14 -> ask(player, draft, Step.NAME);
                    case 30 -> openOptions(player, draft);
                    case 32 -> finish(player, draft);
                    default -> {}
                }
            }
            default -> {}
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof Holder) event.setCancelled(true);
    }

    /**
     * LOWEST runs before handlers at higher priorities, so the reply is cancelled before they see
     * it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        UUID playerUuid = event.getPlayer().getUniqueId();
        Draft draft = drafts.get(playerUuid);
        // Chat passes through untouched unless this player's draft is waiting for typed input.
        if (draft == null || draft.step != Step.NAME && draft.step != Step.COORDINATES) return;
        Step expected = draft.step;
        // Plain text drops any formatting; surrounding spaces are trimmed before parsing.
        String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // Cancelled so the typed name or coordinates are not shown to other players.
        event.setCancelled(true);
        // acceptInput throws off the server thread, so the work is scheduled onto it.
        Bukkit.getScheduler().runTask(plugin.owner(), () -> {
            // Drops the reply if the draft was replaced or removed, its step changed, or the
            // player left before the task ran.
            if (drafts.get(playerUuid) != draft || draft.step != expected || !event.getPlayer().isOnline()) return;
            acceptInput(event.getPlayer(), input);
        });
    }

    public boolean isAwaitingInput(Player player) {
        Draft draft = drafts.get(player.getUniqueId());
        return draft != null && (draft.step == Step.NAME || draft.step == Step.COORDINATES);
    }

    /** Applies typed wizard input; must be called from the server thread. */
    public void acceptInput(Player player, String input) {
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Marker draft input must be handled on the server thread");
        Draft draft = drafts.get(player.getUniqueId());
        if (draft == null || draft.step != Step.NAME && draft.step != Step.COORDINATES) return;
        Step expected = draft.step;
        // "cancel" in any case ends the wizard at either prompt.
        if (input.equalsIgnoreCase("cancel")) { cancel(player); return; }
        if (expected == Step.NAME) {
            // The step stays NAME, so the player's next message is tried again.
            if (!validName(input)) {
                player.sendMessage(ChatColor.RED + "Use 1-32 letters, numbers, spaces, _ . or -. Type cancel to exit.");
                return;
            }
            draft.name = input;
            openLocation(player, draft);
            return;
        }
        try {
            // "~10 ~ ~-5" splits into three parts; a fourth part names the world.
            String[] parts = input.split("\\s+");
            // IllegalArgumentException carries the message shown below; NumberFormatException from
            // Double.parseDouble is a subclass, so bad numbers are reported the same way.
            if (parts.length != 3 && parts.length != 4) throw new IllegalArgumentException("Use x y z [world].");
            // Relative parts are measured from the player's current position even when another
            // world is named.
            Location base = player.getLocation();
            World world = parts.length == 4 ? Bukkit.getWorld(parts[3]) : base.getWorld();
            if (world == null) throw new IllegalArgumentException("That world is not loaded.");
            double x = coordinate(parts[0], base.getX());
            double y = coordinate(parts[1], base.getY());
            double z = coordinate(parts[2], base.getZ());
            // Double.parseDouble accepts "NaN" and "Infinity", so those are refused here; x and z
            // must be below 30,000,000 in size and y must lie from the world's minimum height up
            // to, but not including, its maximum.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) >= 30_000_000 || Math.abs(z) >= 30_000_000
                    || y < world.getMinHeight() || y >= world.getMaxHeight())
                throw new IllegalArgumentException("Coordinates are outside this world's bounds.");
            draft.location = new Location(world, x, y, z);
            openLocation(player, draft);
        } catch (IllegalArgumentException exception) {
            player.sendMessage(ChatColor.RED + exception.getMessage() + " Type cancel to exit.");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the draft on quit also makes any chat task still queued for this player do
        // nothing.
        drafts.remove(event.getPlayer().getUniqueId());
    }

    private void cancel(Player player) {
        drafts.remove(player.getUniqueId());
        player.sendMessage(ChatColor.GRAY + "Marker creation cancelled.");
        menus.openMarkerMenu(player);
    }

    private void finish(Player player, Draft draft) {
        try {
            // A fixed location is cloned before use; otherwise the player's position right now is
            // taken.
            Location location = draft.location != null ? draft.location.clone() : player.getLocation();
            Integer lifetime = LIFETIMES[draft.lifetimeIndex];
            create(player, draft.name, draft.icon, draft.category, draft.publicMarker,
                    RANGES[draft.rangeIndex], lifetime == null ? null : System.currentTimeMillis() + lifetime * 60_000L, location);
            // The draft is removed only after create succeeds; on failure it stays, so the player
            // can fix things and confirm again.
            drafts.remove(player.getUniqueId());
            player.sendMessage(ChatColor.GREEN + "Marker '" + draft.name + "' created.");
            menus.openMarkerMenu(player);
        } catch (Exception exception) {
            player.sendMessage(ChatColor.RED + "Could not create marker: " + exception.getMessage());
        }
    }

    /**
     * Checks permissions, name, limits and icon before adding the marker layer.
     */
    public void create(Player player, String name, String icon, MarkerCategory category, boolean publicMarker,
            Integer range, Long expiresAt, Location location) throws Exception {
        // The checks and lookups below come before the minimap is changed.
        HudAccess.require(player, "dalsalio.minimap.markers.use");
        if (publicMarker) HudAccess.require(player, "dalsalio.minimap.markers.share");
        // A null or non-positive range counts as unlimited.
        if (range == null || range <= 0) HudAccess.require(player, "dalsalio.minimap.markers.unlimited");
        if (!validName(name)) throw new IllegalArgumentException("Invalid marker name.");
        Minimap minimap = plugin.getPlayerMinimap(player);
        if (minimap == null) throw new IllegalStateException("Enable your minimap first.");
        // Names must be unique among all secondary layers of this minimap, not only among markers.
        if (minimap.secondaryLayers().containsKey(name)) throw new IllegalArgumentException("A marker with that name already exists.");
        // Counts marker layers whose key MarkerLimits.owned accepts; the count is checked against
        // the configured limit and also sets the layer's float value, e.g. 3 owned gives 0.05 +
        // 0.03 = 0.08.
        long owned = minimap.secondaryLayers().entrySet().stream()
                .filter(entry -> entry.getValue() instanceof MarkerMinimapLayer && MarkerLimits.owned(entry.getKey()))
                .count();
        if (owned >= Config.instance().markers.customMarkers.limit) throw new IllegalArgumentException("You have reached your marker limit.");
        // Unlimited range must also pass MarkerLimits.canSetUnlimited for this minimap.
        if ((range == null || range <= 0) && !MarkerLimits.canSetUnlimited(minimap, name)) throw new IllegalArgumentException(MarkerLimits.message());
        MinimapIcon markerIcon = plugin.iconProvider().getIcon(icon);
        // The key must resolve to an icon and must not be one of the provider's special keys.
        if (markerIcon == null || plugin.iconProvider().specialIconKeys().contains(icon))
            throw new IllegalArgumentException("Unknown marker icon.");

        // The layer is created for the player's current world, whichever world the marker is in.
        MinimapLayer layer = plugin.clientsideMinimapFactory().createMinimapLayer(player.getWorld(), null);
        MarkerMinimapLayer markerLayer = new MarkerMinimapLayer(layer, new MinimapIconRenderer(markerIcon), true,
                Config.instance().markers.customMarkers.stickToBorder, location.getWorld(), location.getBlockX(),
                location.getBlockZ(), 0.05F + owned * 0.01F, range, category, System.currentTimeMillis(), expiresAt);
        markerLayer.setPublic(publicMarker);
        // Added before saving so that the save includes it; if the save throws, it is removed
        // again and the error goes back to finish, which shows its message.
        minimap.secondaryLayers().put(name, markerLayer);
        try {
            plugin.playerDataStorage().save(minimap);
        } catch (Exception exception) {
            minimap.secondaryLayers().remove(name);
            throw exception;
        }
        // The layer is only sent and updated when the marker is in the player's current world.
        if (location.getWorld().equals(player.getWorld())) {
            plugin.packetSender().spawnLayer(player, layer);
            minimap.updateSecondaryLayer(plugin, name);
        }
        menus.restoreOwnedPublicMarkers(minimap);
        menus.applyHiddenMarkers(minimap);
    }

    private static boolean validName(String name) {
        // Allows 1–32 letters, digits, spaces, _ . or -, but refuses a leading "__", the names
        // "player" and "death_point" in any case, and an all-blank name such as "   ", which the
        // pattern alone would accept.
        return name != null && name.matches("[\\p{L}\\p{N} _.\\-]{1,32}") && !name.startsWith("__")
                && !name.equalsIgnoreCase("player") && !name.equalsIgnoreCase("death_point") && !name.isBlank();
    }

    private static double coordinate(String value, double current) {
        // "~" keeps the current value, "~-5" from 100.5 gives 95.5, and "12" is absolute; a
        // non-numeric tail throws NumberFormatException.
        return value.startsWith("~") ? current + (value.length() == 1 ? 0 : Double.parseDouble(value.substring(1)))
                : Double.parseDouble(value);
    }

    private static String rangeText(int index) {
        // The index always comes from cycling modulo the array length, so it stays in range.
        return RANGES[index] == null ? "Unlimited" : RANGES[index] + " blocks";
    }

    private static String lifetimeText(int index) {
        return LIFETIMES[index] == null ? "Never" : LIFETIMES[index] + " minutes";
    }

    /**
     * The display name is aqua and each lore line gray; with no lore arguments the lore is an
     * empty list.
     */
    private static ItemStack item(Material material, String name, String... lore) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + name);
        meta.setLore(Arrays.stream(lore).map(line -> ChatColor.GRAY + line).toList());
        stack.setItemMeta(meta);
        return stack;
    }

    private static ItemStack iconItem(String key, String name, String... lore) {
        ItemStack stack = item(Material.PAPER, name, lore);
        // Built-in icon keys get custom model data from LegacyPlatform.markerModel; other keys
        // show as plain paper.
        if (MarkerIcons.BUILTIN.contains(key)) {
            ItemMeta meta = stack.getItemMeta();
            meta.setCustomModelData(LegacyPlatform.markerModel(key));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Marks a menu as belonging to the wizard and ties it to the draft and step it was opened for;
     * onClick and onDrag recognise wizard menus only through this type.
     */
    private static final class Holder implements InventoryHolder {
        final Draft draft;
        final Step step;
        Inventory inventory;

        Holder(Draft draft, Step step) {
            this.draft = draft;
            this.step = step;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
