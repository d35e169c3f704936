/*
 * Wraps each player's network channel with an outbound handler that rebuilds entity-effect packets
 * aimed at that player's own entity while their hidden flag is set. A five-tick timer recomputes
 * the flag from HUD access, the effects permission and the stored preferences, and on any change
 * resends every active effect so the handler can rewrite or pass them. Handlers are installed on
 * join and for players online at start, and removed on quit or close, always on the channel's
 * event loop. close stops the timer, clears the flags, detaches every handler and resends effects
 * unmodified.
 */
package sk.dalsalio.hud.protocol;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.PacketPlayOutEntityEffect;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectList;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;

/**
 * Hides the vanilla status-effect icons for players whose HUD shows effects, by rewriting the
 * outgoing entity-effect packets for the player's own entity.
 */
public final class VanillaEffectIcons implements Listener, AutoCloseable {
  /**
   * Pipeline name used both to detect an installed handler and to remove it.
   */
  private static final String HANDLER = "dalsalio_effect_icons";

  /**
   * Remembers each channel so detach can reach it after the player is gone.
   */
  private final Map<UUID, Channel> channels = new ConcurrentHashMap<>();
  /**
   * Read on the network event loop, so an attach queued before close does not install a handler
   * afterwards.
   */
  private volatile boolean closed;
  /**
   * Read from network threads inside the handler; a missing entry counts as not hidden.
   */
  private final Map<UUID, Boolean> hidden = new ConcurrentHashMap<>();
  private BukkitTask task;

  private VanillaEffectIcons(final Plugin plugin) {
    Bukkit.getPluginManager().registerEvents(this, plugin);
    for (final Player player : Bukkit.getOnlinePlayers()) {
      attach(player);
      refresh(player);
    }
    this.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
      final DalsalioHUD hud = (DalsalioHUD) plugin;
      for (final Player player : Bukkit.getOnlinePlayers()) {
        // Resend the effects only when the wanted icon state changes.
        final boolean desired = HudAccess.hud(player) && HudAccess.has(player, "dalsalio.hud.effects")
            && hud.storage().preference(player.getUniqueId(), "hud", true)
            && hud.storage().preference(player.getUniqueId(), "effects", true);
        // put returns the previous flag: on the first pass it is null, so effects are resent even
        // when the flag is false.
        final Boolean old = this.hidden.put(player.getUniqueId(), desired);
        if (old == null || old != desired) refresh(player);
      }
    }, 1L, 5L);
  }

  public static VanillaEffectIcons start(final Plugin plugin) {
    return new VanillaEffectIcons(plugin);
  }

  private void attach(final Player player) {
    final CraftPlayer craft = (CraftPlayer) player;
    final Channel channel = craft.getHandle().b.a.k;
    // Captured once so the handler compares against a fixed id without touching the player entity
    // from the network thread.
    final int entityId = player.getEntityId();
    this.channels.put(player.getUniqueId(), channel);
    channel.eventLoop().execute(() -> {
      // Prevents a second handler when both the constructor and the join event attach the same
      // player.
      if (this.closed || channel.pipeline().get(HANDLER) != null) return;
      // Placed before packet_handler so packets written from there pass through this handler on
      // their way out.
      channel.pipeline().addBefore("packet_handler", HANDLER, new ChannelOutboundHandlerAdapter() {
        @Override public void write(final ChannelHandlerContext context, final Object msg, final ChannelPromise promise) throws Exception {
          if (msg instanceof final PacketPlayOutEntityEffect effect
              && effect.c() == entityId
              && VanillaEffectIcons.this.hidden.getOrDefault(player.getUniqueId(), false)
              && effect.i()) {
            // The id is masked to 0–255 so a negative byte value still maps to a valid lookup.
            final MobEffect withoutIcon = new MobEffect(MobEffectList.fromId(effect.d() & 0xff),
                effect.f(), effect.e(), effect.h(), effect.g(), false);
            // Resend the same effect with only its icon turned off.
            super.write(context, new PacketPlayOutEntityEffect(entityId, withoutIcon), promise);
          } else {
            super.write(context, msg, promise);
          }
        }
      });
    });
  }

  @EventHandler(priority = EventPriority.LOWEST)
  public void join(final PlayerJoinEvent event) {
    attach(event.getPlayer());
  }

  @EventHandler
  public void quit(final PlayerQuitEvent event) {
    this.hidden.remove(event.getPlayer().getUniqueId());
    detach(event.getPlayer().getUniqueId());
  }

  private void detach(final UUID uuid) {
    final Channel channel = this.channels.remove(uuid);
    // Pipeline changes run on the channel's own event loop, as attach does.
    if (channel != null) channel.eventLoop().execute(() -> {
      if (channel.pipeline().get(HANDLER) != null) channel.pipeline().remove(HANDLER);
    });
  }

  /**
   * Sends a new packet for every active effect; each goes through the handler, which applies the
   * current flag.
   */
  private static void refresh(final Player player) {
    final var handle = ((CraftPlayer) player).getHandle();
    for (final var effect : handle.getEffects())
      handle.b.sendPacket(new PacketPlayOutEntityEffect(player.getEntityId(), effect));
  }

  @Override
  public void close() {
    this.closed = true;
    if (this.task != null) this.task.cancel();
    this.hidden.clear();
    HandlerList.unregisterAll(this);
    // Iterates a copy because detach removes entries from channels.
    for (final UUID uuid : List.copyOf(this.channels.keySet())) detach(uuid);
    // Runs after hidden is cleared, so any handler still attached passes these packets unchanged.
    for (final Player player : Bukkit.getOnlinePlayers()) refresh(player);
  }
}
