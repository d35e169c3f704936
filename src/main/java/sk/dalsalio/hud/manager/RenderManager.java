/*
 * Keeps one BossBarHandler per attached player and, from a timer that runs every tick, rebuilds
 * each player's HUD component and sends it only when it differs from the last frame painted or a
 * redraw is forced. A frame joins the chosen or default layouts (skipping the four panel keys),
 * then the player, target, party and gps panels, then live popups. Each holder is expanded layer
 * by layer into texture glyphs or font text and aligned by its measured width. The tick counter
 * drives popup expiry, the per-tick sighting and status caches and the combat-target timeout, all
 * kept in maps keyed by player UUID. Event handlers record combat targets, refresh the hotbar and
 * run the layout chooser inventory, and quit drops the player's entries; start() must run before
 * anything is drawn and stop() cancels the timer and disables the handlers.
 */
package sk.dalsalio.hud.manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.compat.LegacyText;
import sk.dalsalio.hud.condition.ConditionHolder;
import sk.dalsalio.hud.model.FunctionData;
import sk.dalsalio.hud.model.HudAlignment;
import sk.dalsalio.hud.model.HudElement;
import sk.dalsalio.hud.model.HudLayer;
import sk.dalsalio.hud.model.HudLayout;
import sk.dalsalio.hud.model.HudPopup;
import sk.dalsalio.hud.model.TextLayer;
import sk.dalsalio.hud.model.TextureLayer;
import sk.dalsalio.hud.pack.BuildablePack;
import sk.dalsalio.hud.pack.PackRegistry;
import sk.dalsalio.hud.party.GpsPanel;
import sk.dalsalio.hud.party.PartyPanel;
import sk.dalsalio.hud.party.PlayerPanel;
import sk.dalsalio.hud.party.TargetPanel;
import sk.dalsalio.hud.protocol.BossBarHandler;
import sk.dalsalio.hud.util.HudStatus;
import sk.dalsalio.hud.util.SizedComponent;
import sk.dalsalio.hud.util.SpaceUtil;

/**
 * The HUD render loop: one boss bar handler per attached player, redrawn every tick from the player's
 * layout, the four panels and the active popups. Also tracks each player's current and combat target.
 */
public class RenderManager implements Listener {

    /** Layouts drawn by their own panel classes, never as a plain layout. */
    private static final Set<String> PANELS = Set.of("player-panel", "target-panel", "party-panel", "gps-panel");
    /**
     * Shared empty argument array for layouts, whose text layers therefore get no {n}
     * substitution.
     */
    private static final String[] NO_ARGS = new String[0];
    /**
     * Serves both as the half-size of the box searched for nearby entities and as the longest ray
     * step, in blocks.
     */
    private static final double TARGET_RANGE = 16;
    /**
     * Fixed offset from the feet to the ray's start; it does not change with the player's pose.
     */
    private static final double EYE_HEIGHT = 1.62;
    /**
     * After 200 ticks without a new hit (10 seconds at 20 ticks per second) getCombatTarget drops
     * the combat target.
     */
    private static final long COMBAT_TICKS = 200;

    private final DalsalioHUD plugin;
    /**
     * Presence in this map is what counts as attached; tick() draws only these players.
     */
    private final Map<UUID, BossBarHandler> handlers = new HashMap<>();
    /**
     * Last frame sent to each player, compared in draw() to skip unchanged frames; detach removes
     * it so a reattach starts fresh.
     */
    private final Map<UUID, Component> painted = new HashMap<>();
    /**
     * Kept across detach so attach() can restore the overlay; removed on quit and by stop().
     */
    private final Map<UUID, Component> questLogs = new HashMap<>();
    private final Map<UUID, Component> conversations = new HashMap<>();
    /**
     * Players whose handler currently carries a minimap overlay set through setMinimapOverlay.
     */
    private final Set<UUID> minimaps = new HashSet<>();
    /**
     * Active popups per player in the order they were shown, each with an absolute expiry tick.
     */
    private final Map<UUID, List<Popup>> popups = new HashMap<>();
    /**
     * Per-player look-target cache, valid only while its tick equals the current tick; the entity
     * may be null.
     */
    private final Map<UUID, Sighting> sightings = new HashMap<>();
    /**
     * Last fight target per player with the tick of the most recent hit that set it.
     */
    private final Map<UUID, Sighting> combat = new HashMap<>();
    /**
     * Effect snapshot per player, taken lazily on first use in a tick and cleared at the start of
     * every tick.
     */
    private final Map<UUID, HudStatus.Snapshot> statuses = new HashMap<>();
    /**
     * Players whose render failure was already logged, so each gets one stack trace until they
     * quit.
     */
    private final Set<UUID> warned = new HashSet<>();
    /**
     * Maps an effect name to a hexadecimal code point; the UNKNOWN and FRAME keys give the
     * fallback icon and the frame glyph.
     */
    private final Properties effectIcons = new Properties();
    private final PlayerPanel playerPanel;
    private final TargetPanel targetPanel;
    private final PartyPanel partyPanel;
    private final GpsPanel gpsPanel;
    private BukkitTask task;
    /**
     * Tick counter; it starts at 0 and is incremented at the start of each tick(), so the first
     * drawn tick is 1.
     */
    private long ticks;

    /**
     * until is an absolute tick; the popup is dropped once the counter reaches it.
     */
    private record Popup(HudPopup popup, String[] args, long until) { }

    /**
     * tick is the counter value when the entity was seen or hit; for look sightings the entity may
     * be null.
     */
    private record Sighting(LivingEntity entity, long tick) { }

    /**
     * A missing effect-icons.properties resource leaves the table empty, and renderEffects then
     * returns empty components.
     */
    public RenderManager(DalsalioHUD plugin) {
        this.plugin = plugin;
        this.playerPanel = new PlayerPanel(plugin);
        this.targetPanel = new TargetPanel(plugin);
        this.partyPanel = new PartyPanel(plugin);
        this.gpsPanel = new GpsPanel(plugin);
        try (InputStream in = plugin.getResource("effect-icons.properties")) {
            if (in != null) effectIcons.load(in);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not load effect icons: " + exception.getMessage());
        }
    }

    /**
     * Listeners are registered before the timer starts; the timer first runs after one tick and
     * then every tick.
     */
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    /**
     * The timer is cancelled first so no tick runs against the maps being cleared below.
     */
    public void stop() {
        if (task != null) task.cancel();
        HandlerList.unregisterAll(this);
        for (BossBarHandler handler : handlers.values()) handler.disable();
        // Open layout choosers are closed because their clicks stop being cancelled once the
        // listener is unregistered.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof LayoutGui) player.closeInventory();
        }
        handlers.clear();
        painted.clear();
        questLogs.clear();
        conversations.clear();
        minimaps.clear();
        popups.clear();
        sightings.clear();
        combat.clear();
    }

    /**
     * A second attach for the same player does nothing; the handler is initialised before it is
     * stored and is drawn at once with force.
     */
    public void attach(Player player) {
        UUID id = player.getUniqueId();
        if (handlers.containsKey(id)) return;
        BossBarHandler handler = new BossBarHandler(player);
        handler.init();
        handlers.put(id, handler);
        // Overlays set while the HUD was detached are shown again.
        if (questLogs.containsKey(id)) handler.setQuestLogOverlay(questLogs.get(id));
        if (conversations.containsKey(id)) handler.setConversationOverlay(conversations.get(id));
        draw(player, handler, true);
    }

    /**
     * Only the handler, last frame and minimap flag go; overlays, popups and targets stay for a
     * later attach.
     */
    public void detach(Player player) {
        UUID id = player.getUniqueId();
        BossBarHandler handler = handlers.remove(id);
        if (handler != null) handler.disable();
        painted.remove(id);
        minimaps.remove(id);
    }

    /**
     * Forces a redraw even when the frame is unchanged, so the handler receives it again.
     */
    public void refreshTheme(Player player) {
        BossBarHandler handler = handlers.get(player.getUniqueId());
        if (handler != null) draw(player, handler, true);
    }

    /**
     * An unknown popup id is ignored; ticks is a duration and the parameter hides the field, hence
     * this.ticks below.
     */
    public void showPopup(Player player, String id, String[] args, long ticks) {
        HudPopup popup = plugin.popups().get(id);
        if (popup == null) return;
        List<Popup> active = popups.computeIfAbsent(player.getUniqueId(), key -> new ArrayList<>());
        // A unique popup replaces the one already shown instead of stacking.
        if (popup.isRequireUnique()) active.removeIf(shown -> shown.popup().getKey().equals(popup.getKey()));
        // The args are cloned so later changes by the caller do not reach the popup. Example:
        // shown at counter 1000 with 60 ticks gives until 1060; frames for ticks 1001 to 1059
        // include it and tick 1060 removes it before drawing.
        active.add(new Popup(popup, args.clone(), this.ticks + ticks));
    }

    /**
     * Panel layouts are left out, the rest sorted by natural order and capped at 53 because slot 0
     * holds the default entry and a chest holds at most 54 slots.
     */
    public void openLayoutGui(Player player) {
        List<String> keys = new ArrayList<>();
        for (HudLayout layout : plugin.layouts().getLayouts())
            if (!PANELS.contains(layout.getKey())) keys.add(layout.getKey());
        keys.sort(Comparator.naturalOrder());
        if (keys.size() > 53) keys = keys.subList(0, 53);
        String selected = plugin.storage().getLayout(player.getUniqueId());
        LayoutGui gui = new LayoutGui(keys);
        // Rows are sized to fit the default entry plus the keys: 8 keys give 9 slots, 9 keys give
        // 18 and 53 keys give 54.
        gui.inventory = Bukkit.createInventory(gui, Math.min(54, (keys.size() / 9 + 1) * 9), Component.text("HUD layout"));
        // The default entry is highlighted only when no layout is stored; a stored key that
        // matches no listed key highlights nothing.
        gui.inventory.setItem(0, item(Material.BARRIER, "Default layout", selected == null));
        for (int index = 0; index < keys.size(); index++) {
            String key = keys.get(index);
            gui.inventory.setItem(index + 1, item(key.equalsIgnoreCase(selected) ? Material.FILLED_MAP : Material.PAPER,
                    key, key.equalsIgnoreCase(selected)));
        }
        player.openInventory(gui.inventory);
    }

    /**
     * The ray is cast at most once per tick per player; if it finds nothing, the combat target is
     * used instead.
     */
    public LivingEntity getCurrentTarget(Player player) {
        Sighting sighting = sightings.get(player.getUniqueId());
        if (sighting == null || sighting.tick() != ticks) {
            sighting = new Sighting(lookedAt(player), ticks);
            sightings.put(player.getUniqueId(), sighting);
        }
        return sighting.entity() != null ? sighting.entity() : getCombatTarget(player);
    }

    /**
     * The combat target lapses, and is removed, once it is more than COMBAT_TICKS old, no longer
     * valid, dead or in another world than the player.
     */
    public LivingEntity getCombatTarget(Player player) {
        Sighting fight = combat.get(player.getUniqueId());
        if (fight == null) return null;
        LivingEntity entity = fight.entity();
        if (ticks - fight.tick() > COMBAT_TICKS || !entity.isValid() || entity.isDead()
                || !entity.getWorld().equals(player.getWorld())) {
            combat.remove(player.getUniqueId());
            return null;
        }
        return entity;
    }

    /**
     * Returns the index-th effect that shows an icon, either as its timer text or as its framed
     * icon. It is empty when the font is null, the player lacks the permission or has turned
     * effects off, the index is out of range, or no icon is found.
     */
    public Component renderEffects(Player player, String font, boolean timer, int index, PackRegistry registry) {
        if (font == null || !HudAccess.has(player, "dalsalio.hud.effects")
                || !plugin.storage().preference(player.getUniqueId(), "effects", true)) return Component.empty();
        // The status snapshot is shared by all calls for this player within one tick.
        List<HudStatus.Effect> effects = statuses.computeIfAbsent(player.getUniqueId(), id -> HudStatus.snapshot(player))
                .effects().stream().filter(HudStatus.Effect::showIcon).toList();
        if (index >= effects.size()) return Component.empty();
        HudStatus.Effect effect = effects.get(index);
        if (timer) {
            Component text = LegacyText.font(Component.text(effect.timer()), Key.key(font)).color(NamedTextColor.WHITE);
            // The timer text is moved left by its rounded measured center before the neutral
            // wrapping.
            return registry.metrics().neutral(SpaceUtil.space(-Math.round(registry.metrics().measure(text).center())).append(text));
        }
        // The namespace is cut off: "ns:name" becomes "name", and a key without a colon is used
        // whole since indexOf returns -1.
        String name = effect.key().substring(effect.key().indexOf(':') + 1);
        // An effect missing from the table falls back to the UNKNOWN icon; with neither present
        // nothing is drawn.
        String icon = effectIcons.getProperty(name, effectIcons.getProperty("UNKNOWN"));
        if (icon == null) return Component.empty();
        Component component = Component.empty();
        // The frame is added first, tinted with the effect's frame color, and the white icon is
        // added after it.
        String frame = effectIcons.getProperty("FRAME");
        if (frame != null) component = component.append(registry.metrics().neutral(glyph(frame, font)
                .color(TextColor.color(effect.frameRgb()))));
        return component.append(registry.metrics().neutral(glyph(icon, font).color(NamedTextColor.WHITE)));
    }

    /**
     * Stored even when the player is not attached, so attach() can apply it later.
     */
    public void setQuestLogOverlay(Player player, Component overlay) {
        questLogs.put(player.getUniqueId(), overlay);
        BossBarHandler handler = handlers.get(player.getUniqueId());
        if (handler != null) handler.setQuestLogOverlay(overlay);
    }

    public void setConversationOverlay(Player player, Component overlay) {
        conversations.put(player.getUniqueId(), overlay);
        BossBarHandler handler = handlers.get(player.getUniqueId());
        if (handler != null) handler.setConversationOverlay(overlay);
    }

    /**
     * Fails with false and records nothing when the player has no handler.
     */
    public boolean setMinimapOverlay(Player player, Component overlay) {
        BossBarHandler handler = handlers.get(player.getUniqueId());
        if (handler == null) return false;
        handler.setMinimapOverlay(overlay);
        minimaps.add(player.getUniqueId());
        return true;
    }

    public void clearMinimapOverlay(Player player) {
        BossBarHandler handler = handlers.get(player.getUniqueId());
        // The overlay is emptied only when one was set, so repeated clears send nothing.
        if (handler != null && minimaps.remove(player.getUniqueId())) handler.setMinimapOverlay(Component.empty());
    }

    /**
     * True only while the player is attached and a minimap overlay was set since the last detach
     * or clear.
     */
    public boolean hasMinimapOverlay(Player player) {
        return handlers.containsKey(player.getUniqueId()) && minimaps.contains(player.getUniqueId());
    }

    /**
     * The order matters: advance the counter, drop last tick's status snapshots, expire popups and
     * their empty lists, then draw. Handler entries are copied before drawing, and players not
     * found online are skipped but stay attached.
     */
    private void tick() {
        ticks++;
        statuses.clear();
        for (List<Popup> active : popups.values()) active.removeIf(popup -> popup.until() <= ticks);
        popups.values().removeIf(List::isEmpty);
        for (Map.Entry<UUID, BossBarHandler> entry : List.copyOf(handlers.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) draw(player, entry.getValue(), false);
        }
    }

    /**
     * A render failure is logged once per player and the frame is skipped, leaving the last
     * painted frame on screen.
     */
    private void draw(Player player, BossBarHandler handler, boolean force) {
        Component frame;
        try {
            frame = frame(player);
        } catch (RuntimeException | LinkageError exception) {
            if (warned.add(player.getUniqueId()))
                plugin.getLogger().log(Level.WARNING, "Cannot render the HUD of " + player.getName(), exception);
            return;
        }
        // Without force, an equal frame is not sent again.
        if (!force && frame.equals(painted.get(player.getUniqueId()))) return;
        painted.put(player.getUniqueId(), frame);
        handler.setHud(frame);
    }

    /**
     * With no HUD access or the hud preference off the frame is an empty component, which is then
     * painted like any other.
     */
    private Component frame(Player player) {
        UUID id = player.getUniqueId();
        if (!HudAccess.hud(player) || !plugin.storage().preference(id, "hud", true)) return Component.empty();
        PackRegistry registry = plugin.packs().registry();
        Component frame = Component.empty();
        for (HudLayout layout : layouts(id)) {
            if (!PANELS.contains(layout.getKey())) frame = frame.append(holder(player, registry, "layout", layout, NO_ARGS));
        }
        frame = frame.append(playerPanel.render(player, registry))
                .append(targetPanel.render(player, registry))
                .append(partyPanel.render(player, registry))
                .append(gpsPanel.render(player, registry));
        for (Popup popup : popups.getOrDefault(id, List.of()))
            frame = frame.append(holder(player, registry, "popup", popup.popup(), popup.args()));
        return frame;
    }

    /**
     * A stored layout that no longer exists falls back to the default layouts.
     */
    private Collection<HudLayout> layouts(UUID id) {
        String chosen = plugin.storage().getLayout(id);
        return chosen != null && plugin.layouts().has(chosen) ? List.of(plugin.layouts().get(chosen))
                : plugin.layouts().getDefaults();
    }

    /**
     * Elements hidden by their asset conditions are skipped whole; each remaining layer is checked
     * again, and a condition color replaces the default white.
     */
    private Component holder(Player player, PackRegistry registry, String folder, BuildablePack.HolderLike holder,
            String[] args) {
        Component line = Component.empty();
        for (HudElement element : holder.getElements()) {
            if (element.getAsset().getConditions().result(player).isHidden()) continue;
            for (HudLayer layer : element.getAsset().getLayers()) {
                ConditionHolder.ConditionResult result = layer.getConditions().result(player);
                if (result.isHidden()) continue;
                TextColor color = result.hasColor() ? result.getColor() : NamedTextColor.WHITE;
                Component part = layer instanceof TextureLayer texture
                        ? texture(player, registry, folder, holder.getKey(), element, texture, result, color)
                        : text(player, registry, folder, holder.getKey(), element, (TextLayer) layer, args, color);
                // The shader places the glyph at the layer's position; the pen returns to where it started.
                int width = Math.round(registry.metrics().measure(part).advance()) - 1;
                line = line.append(layer.getAlignment() == HudAlignment.RIGHT ? registry.metrics().neutral(part)
                        : layer.getAlignment().align(new SizedComponent(part, Math.max(0, width))));
            }
        }
        return line;
    }

    /**
     * A condition may swap the texture path. Layers with a function pick a step by progress:
     * current 30 of max 100 with 8 steps gives ceil(2.4) - 1 = index 2. Zero progress or max of 0
     * or less yields nothing, and current above max is clamped to the last step.
     */
    private Component texture(Player player, PackRegistry registry, String folder, String holder, HudElement element,
            TextureLayer layer, ConditionHolder.ConditionResult result, TextColor color) {
        String path = result.hasTexturePath() ? result.getTexturePath() : layer.getTexturePath();
        FunctionData function = layer.getFunction();
        PackRegistry.GlyphInfo glyph;
        if (function != null) {
            PackRegistry.TextureSteps steps = registry.getTextureSteps(folder, holder, element.getKey(), layer.getKey(), path);
            if (steps == null || steps.steps().isEmpty()) return Component.empty();
            double current = plugin.listeners().getCurrent(player, function.listener());
            double max = plugin.listeners().getMax(player, function.listener());
            double progress = max <= 0 ? 0 : Math.max(0, Math.min(1, current / max));
            int used = (int) Math.ceil(progress * steps.steps().size()) - 1;
            if (used < 0) return Component.empty();
            glyph = steps.steps().get(used);
        } else {
            glyph = registry.getTexture(folder, holder, element.getKey(), layer.getKey(), path);
        }
        return glyph == null ? Component.empty() : glyph.component(registry).color(color);
    }

    /**
     * Returns empty when the layer has no registered font or the resolved text is empty.
     */
    private Component text(Player player, PackRegistry registry, String folder, String holder, HudElement element,
            TextLayer layer, String[] args, TextColor color) {
        String font = registry.getTextFont(folder, holder, element.getKey(), layer.getKey());
        if (font == null) return Component.empty();
        String value = layer.getText();
        // Popup arguments replace {0}, {1} and so on before placeholders are resolved, so an
        // argument may itself contain placeholders.
        for (int index = 0; index < args.length; index++) value = value.replace("{" + index + "}", args[index]);
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                // Any error from PlaceholderAPI is swallowed and the text keeps its argument
                // substitutions.
                value = PlaceholderAPI.setPlaceholders(player, value);
            } catch (Throwable ignored) {
            }
        }
        if (value.isEmpty()) return Component.empty();
        // Ampersand color codes are parsed, then the font is set and the layer color applied.
        return LegacyText.font(LegacyComponentSerializer.legacyAmpersand().deserialize(value), Key.key(font)).color(color);
    }

    /**
     * The hexadecimal string, trimmed, is taken as a code point; text that is not valid hex throws
     * NumberFormatException.
     */
    private static Component glyph(String hex, String font) {
        return LegacyText.font(Component.text(Character.toString(Integer.parseInt(hex.trim(), 16))), Key.key(font));
    }

    /** The nearest living entity in the player's line of sight, found by stepping along the view ray. */
    private LivingEntity lookedAt(Player player) {
        Location eye = player.getLocation().add(0, EYE_HEIGHT, 0);
        Vector direction = eye.getDirection();
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Entity entity : player.getNearbyEntities(TARGET_RANGE, TARGET_RANGE, TARGET_RANGE)) {
            if (!(entity instanceof LivingEntity living) || entity instanceof ArmorStand || living.isDead()) continue;
            Location feet = entity.getLocation();
            // The ray is walked in quarter-block steps and stops at the distance of the nearest
            // hit so far, so a farther entity can never replace a nearer one.
            for (double step = 0; step <= TARGET_RANGE && step < nearestDistance; step += 0.25) {
                double x = eye.getX() + direction.getX() * step - feet.getX();
                double y = eye.getY() + direction.getY() * step - feet.getY();
                double z = eye.getZ() + direction.getZ() * step - feet.getZ();
                // The hit box is fixed, one block wide and 1.9 tall from the entity's feet,
                // whatever the entity's real size.
                if (Math.abs(x) <= 0.5 && Math.abs(z) <= 0.5 && y >= 0 && y <= 1.9) {
                    nearest = living;
                    nearestDistance = step;
                    break;
                }
            }
        }
        return nearest;
    }

    /**
     * Builds a chooser item: green with "Selected" lore when chosen, yellow with "Click to select"
     * otherwise.
     */
    private static ItemStack item(Material material, String name, boolean selected) {
        ItemStack stack = new ItemStack(material);
        var meta = stack.getItemMeta();
        meta.displayName(Component.text(name, selected ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        meta.lore(List.of(Component.text(selected ? "Selected" : "Click to select", NamedTextColor.GRAY)));
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * A projectile is credited to its shooter when the shooter is an entity. Hitting a living
     * entity always makes it the player's combat target and renews the timer.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void damage(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager() instanceof Projectile projectile
                && projectile.getShooter() instanceof Entity shooter ? shooter : event.getDamager();
        if (damager instanceof Player player && event.getEntity() instanceof LivingEntity victim && victim != player)
            combat.put(player.getUniqueId(), new Sighting(victim, ticks));
        // An attacker becomes the target only while the player fights nothing else.
        if (event.getEntity() instanceof Player player && damager instanceof LivingEntity attacker && attacker != player) {
            LivingEntity current = getCombatTarget(player);
            if (current == null || current == attacker) combat.put(player.getUniqueId(), new Sighting(attacker, ticks));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void held(PlayerItemHeldEvent event) {
        BossBarHandler handler = handlers.get(event.getPlayer().getUniqueId());
        if (handler != null) handler.refreshHotbar(event.getNewSlot());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void swap(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTask(plugin, () -> refreshHotbar(player));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void gameMode(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTask(plugin, () -> refreshHotbar(player));
    }

    /**
     * Both deferred handlers land here and re-send the handler's theme.
     */
    private void refreshHotbar(Player player) {
        BossBarHandler handler = handlers.get(player.getUniqueId());
        if (handler != null) handler.refreshTheme();
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof LayoutGui gui)
                || !(event.getWhoClicked() instanceof Player player)) return;
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slot 0 is the default entry and 1 to keys.size() are layouts; slots in the player's
        // inventory start at the chooser's size, which always exceeds keys.size(), so they are
        // ignored.
        if (slot < 0 || slot > gui.keys.size()) return;
        if (slot == 0) {
            plugin.storage().clearLayout(player.getUniqueId());
            player.sendMessage(Component.text("HUD layout reset to default.", NamedTextColor.YELLOW));
        } else if (plugin.layouts().has(gui.keys.get(slot - 1))) {
            plugin.storage().setLayout(player.getUniqueId(), gui.keys.get(slot - 1));
            player.sendMessage(Component.text("HUD layout set to " + gui.keys.get(slot - 1) + ".", NamedTextColor.GREEN));
        } else {
            player.sendMessage(Component.text("Unknown layout: " + gui.keys.get(slot - 1), NamedTextColor.RED));
        }
        // Closing and redrawing wait a tick, as Bukkit advises against closing an inventory inside
        // its click event.
        Bukkit.getScheduler().runTask(plugin, () -> {
            player.closeInventory();
            refreshTheme(player);
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void drag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof LayoutGui) event.setCancelled(true);
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        detach(event.getPlayer());
        UUID id = event.getPlayer().getUniqueId();
        questLogs.remove(id);
        conversations.remove(id);
        popups.remove(id);
        sightings.remove(id);
        combat.remove(id);
        warned.remove(id);
    }

    /**
     * Marks an inventory as the layout chooser and fixes the slot-to-key mapping; inventory is
     * assigned after construction because createInventory needs this holder.
     */
    private static final class LayoutGui implements InventoryHolder {
        Inventory inventory;
        final List<String> keys;
        LayoutGui(List<String> keys) { this.keys = List.copyOf(keys); }
        @Override public Inventory getInventory() { return inventory; }
    }
}
