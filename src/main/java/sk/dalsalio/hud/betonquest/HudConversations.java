/*
 * Replaces BetonQuest's built-in conversation IO factories with wrappers that show a HUD dialogue
 * window to eligible players and fall back to the original factory for everyone else. It also
 * registers an extra "dalsalio" IO. The start method loads the renderer, registers listeners and
 * schedules a tick that repaints pending windows and closes sessions whose player left, died or
 * lost access. Player input (modern input snapshots, or legacy movement and sneaking, plus the
 * hotbar wheel and clicks) is routed to the player's WindowIO, which moves the highlight, confirms
 * or aborts, while movement, block breaking, drops, hand swaps and dealing damage are blocked.
 * close suspends open sessions, unregisters the listeners and puts back any original factory that
 * is still wrapped.
 */
package sk.dalsalio.hud.betonquest;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.bukkit.event.PlayerConversationEndEvent;
import org.betonquest.betonquest.api.bukkit.event.PlayerConversationStartEvent;
import org.betonquest.betonquest.conversation.Conversation;
import org.betonquest.betonquest.conversation.ConversationIO;
import org.betonquest.betonquest.conversation.ConversationIOFactory;
import org.betonquest.betonquest.kernel.registry.feature.ConversationIORegistry;
import org.bukkit.Bukkit;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInputEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.common.pack.ResourcePackGuard;
import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.compat.LegacyPlatform;
import sk.dalsalio.hud.util.PackHostingSetup;

/** Wraps BetonQuest's conversation IOs with a HUD dialogue window. */
public final class HudConversations implements Listener, AutoCloseable {
    private final DalsalioHUD hud;
    /**
     * One open window per player UUID; begin puts the window here, and finish removes it only
     * while it is still mapped to that same window.
     */
    private final Map<UUID, WindowIO> sessions = new HashMap<>();
    /**
     * Factories found at register time, keyed by IO id; close restores them.
     */
    private final Map<String, ConversationIOFactory> originals = new HashMap<>();
    /**
     * The wrappers that were installed; close compares against them so it only restores ids whose
     * registry entry is still one of these wrappers.
     */
    private final Map<String, ConversationIOFactory> wrappers = new HashMap<>();
    private ConversationIORegistry registry;
    private DialogueWindow renderer;
    private DialoguePortraits portraits;
    private BukkitTask tick;
    /**
     * Read by enabled, so wrappers use the original IOs before start succeeds and after close.
     */
    private boolean running;
    /**
     * Stays null when the server lacks the input event API; the legacy handlers check this and
     * only act while it is null.
     */
    private ModernInput modernInput;
    /**
     * Conversation recorded per player from BetonQuest's start event, kept apart from window
     * sessions, to manage the dialogue-active metadata.
     */
    private final Map<UUID, Conversation> activeConversations = new HashMap<>();

    public HudConversations(DalsalioHUD hud) { this.hud = hud; }

    /**
     * Must run before close can restore anything. Ids that are not registered, or are already
     * wrapped, are skipped, so a second call never wraps a wrapper.
     */
    public void register() {
        registry = BetonQuest.getInstance().getComponentLoader().get(ConversationIORegistry.class);
        for (String id : List.of("menu", "chest", "simple", "tellraw", "slowtellraw")) {
            if (!registry.keySet().contains(id) || wrappers.containsKey(id)) continue;
            try {
                ConversationIOFactory original = registry.getFactory(id);
                // The choice is made each time a conversation is parsed, so a player who loses
                // access later gets the original IO for their next conversation.
                ConversationIOFactory wrapped = (c, p) -> enabled(p.getPlayer()) ? new WindowIO(c, p.getPlayer()) : original.parse(c, p);
                originals.put(id, original);
                wrappers.put(id, wrapped);
                registry.register(id, wrapped);
            } catch (QuestException e) {
                hud.getLogger().warning("Conversation adapter: " + e.getMessage());
            }
        }
        // Captured once; if the simple IO was absent or failed to load, a player without the
        // window gets a QuestException from the "dalsalio" IO.
        ConversationIOFactory simple = originals.get("simple");
        registry.register("dalsalio", (ConversationIOFactory) (c, p) -> {
            if (enabled(p.getPlayer())) return new WindowIO(c, p.getPlayer());
            if (simple == null) {
                throw new QuestException("Dalsalio dialogue is disabled and BQ's simple IO is unavailable");
            }
            return simple.parse(c, p);
        });
    }

    /**
     * All five conditions must hold. The stored per-player preference falls back to the configured
     * default visibility when the player has none.
     */
    private boolean enabled(Player player) {
        return PackHostingSetup.ready(player) && running
                && HudAccess.has(player, "dalsalio.hud.conversations")
                && hud.cfg().getBoolean("conversations.enabled", true)
                && hud.storage().preference(player.getUniqueId(), "conversations",
                hud.cfg().getBoolean("conversations.default-visible", true));
    }

    public void start() {
        // Calling start twice does nothing. If the width table fails to load, the method returns
        // before running is set and before any listener is registered, so every conversation keeps
        // its original IO.
        if (running) return;
        try {
            renderer = new DialogueWindow(hud.getResource("dialogue-widths.properties"));
        } catch (IOException e) {
            hud.getLogger().warning("Conversation window unavailable: " + e.getMessage());
            return;
        }
        portraits = new DialoguePortraits(hud);
        running = true;
        Bukkit.getPluginManager().registerEvents(this, hud);
        try {
            // Probe for the modern input API without initializing the class;
            // older servers fall back to the legacy movement handlers.
            Class.forName("org.bukkit.event.player.PlayerInputEvent", false,
                    Player.class.getClassLoader());
            // The method check is needed as well as the class check before the modern listener is
            // registered.
            Player.class.getMethod("getCurrentInput");
            modernInput = new ModernInput(this);
            Bukkit.getPluginManager().registerEvents(modernInput, hud);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            modernInput = null;
        }
        // First run after 1 tick, then every 5 ticks. The loop walks a copy because finish removes
        // entries from sessions.
        tick = Bukkit.getScheduler().runTaskTimer(hud, () -> {
            for (WindowIO io : List.copyOf(sessions.values())) {
                if (!io.player.isOnline()) {
                    io.finish();
                    continue;
                }
                if (io.player.isDead()) {
                    io.finish();
                    continue;
                }
                if (!enabled(io.player)) {
                    // finish sits in finally so the window still closes if suspend throws.
                    try {
                        io.conversation.suspend();
                    } finally {
                        io.finish();
                    }
                    continue;
                }
                // Picks up repaints postponed while the resource pack was loading, such as a
                // portrait that arrived or a display that skipped its paint.
                if (io.dirty && !ResourcePackGuard.isLoading(io.player)) io.paint();
            }
        }, 1L, 5L);
    }

    private void main(Runnable work) {
        // Work is dropped once the plugin is disabled, since Bukkit rejects scheduler tasks from a
        // disabled plugin.
        if (!hud.isEnabled()) return;
        if (Bukkit.isPrimaryThread()) work.run(); else Bukkit.getScheduler().runTask(hud, work);
    }

    public boolean active(Player player) { return sessions.containsKey(player.getUniqueId()); }

    /** Aborts the player's open dialogue window, if there is one. */
    public boolean cancel(Player player) {
        WindowIO io = session(player);
        if (io == null) return false;
        io.abort();
        return true;
    }

    /**
     * MONITOR with ignoreCancelled records only conversations that actually started, and only for
     * online profiles.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void conversationStart(PlayerConversationStartEvent event) {
        event.getProfile().getOnlineProfile().ifPresent(profile -> main(() -> {
            Player player = profile.getPlayer();
            activeConversations.put(player.getUniqueId(), event.getConversation());
            player.setMetadata("dalsalio.dialogue-active", new FixedMetadataValue(hud, true));
        }));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void conversationEnd(PlayerConversationEndEvent event) {
        event.getProfile().getOnlineProfile().ifPresent(profile -> main(() -> {
            Player player = profile.getPlayer();
            // The two-argument remove clears the metadata only when the ending conversation is the
            // one recorded, so a late end of an older conversation leaves a newer one marked.
            if (activeConversations.remove(player.getUniqueId(), event.getConversation())) {
                player.removeMetadata("dalsalio.dialogue-active", hud);
            }
        }));
    }

    private WindowIO session(Player player) { return sessions.get(player.getUniqueId()); }

    /** Handles a modern input snapshot; only newly pressed keys take effect. */
    private void input(Player player, int flags) {
        WindowIO io = session(player);
        if (io == null) return;
        // Only bits that were not set in the previous snapshot count. For example, a previous
        // snapshot of FORWARD (1) and a new one of FORWARD|JUMP (5) give 5 & ~1 = 4, a confirm
        // only, so holding forward never repeats the selection.
        int pressed = flags & ~io.inputFlags;
        io.inputFlags = flags;
        if ((pressed & ModernInput.SNEAK) != 0) {
            if (io.conversation.isMovementBlock()) {
                // Movement-blocking conversations cannot be left by sneaking.
            } else {
                io.abort();
                return;
            }
        }
        // A jump takes precedence over direction keys, and only one action runs per snapshot.
        // Forward moves the highlight up (-1) and backward moves it down (+1).
        if ((pressed & ModernInput.JUMP) != 0) io.confirm();
        else if ((pressed & ModernInput.FORWARD) != 0) io.select(-1);
        else if ((pressed & ModernInput.BACKWARD) != 0) io.select(1);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void legacyMove(PlayerMoveEvent event) {
        // Runs at LOWEST so it reads the attempted movement before the HIGHEST move handler snaps
        // the position back. Teleports are not player input.
        if (modernInput != null || event instanceof PlayerTeleportEvent
                || event.getTo() == null) return;
        WindowIO io = session(event.getPlayer());
        if (io == null) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        long now = System.nanoTime();
        // A rise above 0.10 blocks counts as a jump. It is debounced to one confirm per 0.5 s and
        // returns early, so a jump never also changes the selection.
        if (to.getY() - from.getY() > 0.10D) {
            if (now >= io.nextLegacyJump) {
                io.nextLegacyJump = now + 500_000_000L;
                io.confirm();
            }
            return;
        }

        // Forward component of the movement relative to the facing direction:
        // Minecraft yaw 0 faces +Z, so forward is (-sin(yaw), cos(yaw)).
        // Movements below the threshold do not move the highlight.
        double rad = Math.toRadians(from.getYaw());
        // Example: yaw 0 with a step of +0.1 on Z gives rad 0 and forward = 0 + 0.1 × 1 = 0.1,
        // which is above 0.015, so select(-1) runs. Further selections wait 200 ms.
        double forward = -(to.getX() - from.getX()) * Math.sin(rad)
                + (to.getZ() - from.getZ()) * Math.cos(rad);
        if (Math.abs(forward) > 0.015D && now >= io.nextLegacySelect) {
            io.nextLegacySelect = now + 200_000_000L;
            io.select(forward > 0.0D ? -1 : 1);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void legacySneak(PlayerToggleSneakEvent event) {
        // Acts only when sneaking starts, not when it is released.
        if (modernInput != null || !event.isSneaking()) return;
        WindowIO io = session(event.getPlayer());
        if (io == null) return;
        if (io.conversation.isMovementBlock()) return;
        io.abort();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void wheel(PlayerItemHeldEvent event) {
        WindowIO io = session(event.getPlayer());
        if (io == null) return;
        // Cancelling keeps the held hotbar slot unchanged, so the wheel can be read again on the
        // next scroll.
        event.setCancelled(true);
        // Wraps the slot change into -4..4 so that wrapping around counts as one step. From 8 to
        // 0: floorMod(0 − 8 + 4, 9) = 5, minus 4 is 1, so the next choice. From 0 to 8:
        // floorMod(12, 9) = 3, minus 4 is -1.
        int delta = Math.floorMod(event.getNewSlot() - event.getPreviousSlot() + 4, 9) - 4;
        if (delta != 0) io.select(Integer.signum(delta));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void click(PlayerInteractEvent event) {
        WindowIO io = session(event.getPlayer());
        if (io == null) return;
        // Every interaction is cancelled. Only main-hand right clicks confirm, so the off-hand
        // copy of the event does not confirm a second time.
        event.setCancelled(true);
        if (event.getHand() == EquipmentSlot.HAND && (event.getAction() == Action.RIGHT_CLICK_AIR
                || event.getAction() == Action.RIGHT_CLICK_BLOCK)) io.confirm();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void entityClick(PlayerInteractEntityEvent event) {
        WindowIO io = session(event.getPlayer());
        if (io == null) return;
        event.setCancelled(true);
        // Same main-hand rule as block and air clicks.
        if (event.getHand() == EquipmentSlot.HAND) io.confirm();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        if (session(event.getPlayer()) == null || event instanceof PlayerTeleportEvent) return;
        Location to = event.getTo();
        if (event.getFrom().getX() != to.getX() || event.getFrom().getY() != to.getY() || event.getFrom().getZ() != to.getZ()) {
            // The position is held in place; only the camera rotation is applied.
            Location back = event.getFrom().clone();
            back.setYaw(to.getYaw());
            back.setPitch(to.getPitch());
            event.setTo(back);
        }
    }
    @EventHandler(priority = EventPriority.LOWEST)
    public void block(BlockBreakEvent event) { if (active(event.getPlayer())) event.setCancelled(true); }

    @EventHandler(priority = EventPriority.LOWEST)
    public void drop(PlayerDropItemEvent event) { if (active(event.getPlayer())) event.setCancelled(true); }

    @EventHandler(priority = EventPriority.LOWEST)
    public void swap(PlayerSwapHandItemsEvent event) { if (active(event.getPlayer())) event.setCancelled(true); }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void damage(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        // A projectile is credited to the entity that shot it.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) damager = shooter;
        if (damager instanceof Player player && active(player)) {
            // A player in a dialogue cannot deal damage, directly or by projectile.
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        WindowIO io = session(event.getPlayer());
        if (io != null) io.finish();
        activeConversations.remove(event.getPlayer().getUniqueId());
        event.getPlayer().removeMetadata("dalsalio.dialogue-active", hud);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void death(PlayerDeathEvent event) {
        WindowIO io = session(event.getEntity());
        if (io != null) io.finish();
    }

    @Override
    public void close() {
        // Cleared first so enabled turns false and the tick cannot reopen anything during
        // shutdown.
        running = false;
        for (WindowIO io : List.copyOf(sessions.values())) {
            try {
                // Only active conversations are suspended. A failure is logged and the window is
                // finished anyway.
                if (io.conversation.isActive()) io.conversation.suspend();
            } catch (RuntimeException e) {
                hud.getLogger().warning("Could not suspend BQ dialogue during shutdown: " + e.getMessage());
            } finally {
                io.finish();
            }
        }
        if (tick != null) {
            tick.cancel();
            tick = null;
        }
        HandlerList.unregisterAll(this);
        if (modernInput != null) {
            HandlerList.unregisterAll(modernInput);
            modernInput = null;
        }
        // Metadata is removed only for players still online; the map is cleared either way.
        for (UUID id : activeConversations.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) player.removeMetadata("dalsalio.dialogue-active", hud);
        }
        activeConversations.clear();
        if (portraits != null) portraits.close();
        if (registry != null) {
            for (var entry : originals.entrySet()) {
                try {
                    // A factory that replaced the wrapper after register is left in place.
                    if (registry.getFactory(entry.getKey()) == wrappers.get(entry.getKey())) {
                        registry.register(entry.getKey(), entry.getValue());
                    }
                } catch (QuestException ignored) {
                }
            }
        }
        originals.clear();
        wrappers.clear();
    }

    /**
     * Reduces a component to its text without formatting, which is what the window lays out.
     */
    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    // Loaded only after Class.forName proves the exact callback exists.
    private static final class ModernInput implements Listener {
        private final HudConversations owner;
        private static final int FORWARD = 1;
        private static final int BACKWARD = 2;
        private static final int JUMP = 4;
        private static final int SNEAK = 8;

        ModernInput(HudConversations owner) { this.owner = owner; }
        /**
         * Gives the snapshot used at window open, so keys already held then are not treated as new
         * presses.
         */
        static int flags(Player player) { return LegacyPlatform.inputFlags(player); }

        @EventHandler
        public void input(PlayerInputEvent event) {
            Input input = event.getInput();
            owner.input(event.getPlayer(),
                    (input.isForward() ? FORWARD : 0)
                            | (input.isBackward() ? BACKWARD : 0)
                            | (input.isJump() ? JUMP : 0)
                            | (input.isSneak() ? SNEAK : 0));
        }
    }

    /** Conversation IO calls are marshalled onto the main server thread. */
    public final class WindowIO implements ConversationIO {
        final Conversation conversation;
        final Player player;
        private String name = "";
        private String text = "";
        private final List<String> choices = new ArrayList<>();
        private DialoguePages pages;
        private BufferedImage portrait;
        /**
         * Cached portrait overlays keyed by layout position, rebuilt when the portrait changes.
         */
        private final Map<Integer, Component> portraitComponents = new HashMap<>();
        private boolean dirty;
        private boolean waiting;
        private boolean closed;
        private boolean aborting;
        private Runnable endCallback;
        private int inputFlags;
        /**
         * nanoTime deadlines that debounce confirm and the legacy jump and select inputs.
         */
        private long nextConfirm;
        private long nextLegacySelect;
        private long nextLegacyJump;

        WindowIO(Conversation conversation, Player player) {
            this.conversation = conversation;
            this.player = player;
        }

        @Override
        public void begin() {
            main(() -> {
                WindowIO previous = sessions.put(player.getUniqueId(), this);
                // A different window already open for this player is aborted, ending its
                // conversation.
                if (previous != null && previous != this) previous.abort();
                player.setMetadata("dalsalio.conversation", new FixedMetadataValue(hud, true));
                inputFlags = modernInput == null ? 0 : ModernInput.flags(player);
                // The callback may arrive after the window closed, so closed is checked first. The
                // cache is cleared because its components were built from the old image.
                portraits.resolve(conversation.getCenter(), player, image -> {
                    if (!closed) {
                        portrait = image;
                        portraitComponents.clear();
                        dirty = true;
                    }
                });
            });
        }

        @Override
        public void setNpcResponse(Component conversationName, Component npcResponse) {
            // Stored only; nothing is drawn until display builds pages.
            main(() -> {
                name = HudConversations.plain(conversationName);
                text = HudConversations.plain(npcResponse);
            });
        }

        @Override
        public void addPlayerOption(Component answer, ConfigurationSection data) {
            main(() -> choices.add(HudConversations.plain(answer)));
        }

        @Override
        public void display() {
            main(() -> {
                if (closed) return;
                // Pages are built from a copy of the options collected since the last clear,
                // measured with the renderer's width table.
                pages = new DialoguePages(text, List.copyOf(choices), renderer::width);
                waiting = false;
                dirty = true;
                // Ignore a confirmation still held from the interaction that
                // opened the dialogue.
                nextConfirm = System.nanoTime() + 250_000_000L;
                // While the pack is loading the paint is skipped; dirty stays set, so the tick
                // paints later.
                if (!ResourcePackGuard.isLoading(player)) paint();
            });
        }

        @Override
        public void clear() {
            main(() -> {
                choices.clear();
                text = "";
                // Blocks select and confirm until the next display.
                waiting = true;
            });
        }

        @Override
        public void end(Runnable callback) {
            main(() -> {
                // Already closed: the callback runs at once so BetonQuest is not left waiting.
                if (closed) {
                    callback.run();
                    return;
                }
                endCallback = callback;
                // The window closes at once when aborting, when the player is gone or dead, when
                // nothing was displayed, when answers are still shown or when there is no text.
                // Otherwise confirm finishes it once pages.confirm returns 0.
                if (aborting || !player.isOnline() || player.isDead()
                        || pages == null || pages.answerCount() > 0 || text.isBlank()) {
                    finish();
                } else {
                    // A final NPC line without answers stays open until the
                    // player confirms it.
                    waiting = false;
                    dirty = true;
                }
            });
        }

        void paint() {
            if (closed || pages == null || !player.isOnline()) return;
            int portraitTop = renderer.portraitTop(name, pages);
            int portraitExtent = renderer.layout(name, pages).extent();
            // Example: portraitTop 3 and extent 200 give the key 3 × 1024 + 200 = 3272. Keys stay
            // distinct while the extent is below 1024.
            Component overlay = portrait == null ? null
                    : portraitComponents.computeIfAbsent(portraitTop * 1024 + portraitExtent,
                    key -> DialoguePortraits.component(portrait, -201, portraitTop, portraitExtent));
            hud.renderer().setConversationOverlay(player, renderer.render(name, pages, overlay,
                    !conversation.isMovementBlock()));
            dirty = false;
        }

        void select(int direction) {
            if (closed || waiting || pages == null || ResourcePackGuard.isLoading(player)) return;
            pages.select(direction);
            dirty = true;
            paint();
        }

        void confirm() {
            if (closed || waiting || pages == null || ResourcePackGuard.isLoading(player)) return;
            long now = System.nanoTime();
            if (now < nextConfirm) return;
            nextConfirm = now + 250_000_000L;
            // A negative result means the pages changed and are repainted. 0 ends the window only
            // once end has stored a callback. A positive value is passed to BetonQuest, with input
            // blocked until the next display.
            int answer = pages.confirm();
            if (answer < 0) {
                dirty = true;
                paint();
            } else if (answer == 0) {
                if (endCallback != null) finish();
            } else {
                waiting = true;
                conversation.passPlayerAnswer(answer);
            }
        }

        void abort() {
            if (closed) return;
            // Set before endConversation, so an end call arriving from then on finishes without
            // waiting for confirmation.
            aborting = true;
            if (conversation.isActive()) conversation.endConversation();
            finish();
        }

        void finish() {
            if (closed) return;
            closed = true;
            // The two-argument remove skips cleanup when a newer window has replaced this one, so
            // that window's overlay and metadata survive.
            if (sessions.remove(player.getUniqueId(), this)) {
                player.removeMetadata("dalsalio.conversation", hud);
                // The HUD renderer can be null during shutdown.
                if (hud.renderer() != null) hud.renderer().setConversationOverlay(player, Component.empty());
            }
            if (endCallback != null) {
                Runnable callback = endCallback;
                // Cleared before running, so the callback runs at most once even if finish is
                // entered again.
                endCallback = null;
                callback.run();
            }
        }
    }
}
