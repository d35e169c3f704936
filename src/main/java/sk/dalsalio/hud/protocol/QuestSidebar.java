/*
 * Puts a Netty outbound handler named dalsalio_quest_sidebar before packet_handler in each
 * player's channel. Gates are attached for online players at construction and on join, and removed
 * on quit or close. Each gate records the latest display-objective packet for each sidebar slot
 * and, while hiding, rewrites outgoing ones to show no objective. Calls to hide, detach and
 * pipeline edits are queued onto the channel's event loop, which keeps a gate's map and flag on
 * that thread once it is in the pipeline.
 */
package sk.dalsalio.hud.protocol;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.PacketPlayOutScoreboardDisplayObjective;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardObjective;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.scoreboard.CraftScoreboard;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Netty gate that can hide a player's sidebar scoreboard displays, remembering the latest
 * display packets so they can be restored afterwards.
 */
public final class QuestSidebar implements Listener, AutoCloseable {
  private static final String NAME = "dalsalio_quest_sidebar";
  /**
   * Slots 0 and 2 are excluded and every other index up to 18 counts, so the loops below cover 17
   * slots.
   */
  private static boolean sidebar(int slot) { return slot != 0 && slot != 2; }
  private final Map<UUID, Gate> gates = new ConcurrentHashMap<>();
  /**
   * Set by close so that attach tasks still queued on an event loop do not insert a gate
   * afterwards.
   */
  private volatile boolean closed;

  public QuestSidebar(Plugin plugin) {
    Bukkit.getPluginManager().registerEvents(this, plugin);
    Bukkit.getOnlinePlayers().forEach(this::attach);
  }

  private void attach(Player player) {
    var channel = ((CraftPlayer) player).getHandle().b.a.k;
    var gate = new Gate(channel);
    gates.put(player.getUniqueId(), gate);
    var scoreboard = ((CraftScoreboard) player.getScoreboard()).getHandle();
    // Remember the current display of every sidebar slot.
    for (int i = 0; i < 19; i++) {
      if (sidebar(i)) {
        // The map is filled here, before the gate is handed to the event loop, so the snapshot
        // exists before any packet passes through it.
        gate.latest.put(i, new PacketPlayOutScoreboardDisplayObjective(i, scoreboard.getObjectiveForSlot(i)));
      }
    }
    channel.eventLoop().execute(() -> {
      // The name check avoids a second handler under the same name, which Netty's addBefore would
      // reject with an exception.
      if (!closed && channel.pipeline().get(NAME) == null) {
        channel.pipeline().addBefore("packet_handler", NAME, gate);
      }
    });
  }
  public void hide(Player player, boolean hidden) {
    // Players without a gate are ignored; the change runs later on the event loop, not before hide
    // returns.
    var gate = gates.get(player.getUniqueId());
    if (gate != null) {
      gate.channel.eventLoop().execute(() -> gate.hide(hidden));
    }
  }

  /**
   * LOWEST priority queues the gate before listeners of higher priority handle the same join.
   */
  @EventHandler(priority = EventPriority.LOWEST)
  public void join(PlayerJoinEvent event) {
    attach(event.getPlayer());
  }

  @EventHandler
  public void quit(PlayerQuitEvent event) {
    // Passing false means nothing is resent before the gate is removed.
    detach(event.getPlayer().getUniqueId(), false);
  }

  private void detach(UUID uuid, boolean hide) {
    var gate = gates.remove(uuid);
    if (gate != null) {
      gate.channel
          .eventLoop()
          .execute(
              () -> {
                // hide(false) resends the remembered displays, restoring the client's sidebar
                // before the gate leaves.
                if (hide) {
                  gate.hide(false);
                }
                // The identity check removes only this gate, not a different handler registered
                // under the same name.
                if (gate.channel.pipeline().get(NAME) == gate) {
                  gate.channel.pipeline().remove(gate);
                }
              });
    }
  }

  @Override
  public void close() {
    closed = true;
    HandlerList.unregisterAll(this);
    // The key set is copied because detach removes entries while the loop runs.
    for (var uuid : List.copyOf(gates.keySet())) {
      detach(uuid, true);
    }
  }

  private final class Gate extends ChannelOutboundHandlerAdapter {
    final Channel channel;
    final Map<Integer, PacketPlayOutScoreboardDisplayObjective> latest = new HashMap<>();
    boolean hidden;

    Gate(Channel channel) {
      this.channel = channel;
    }

    @Override
    public void write(ChannelHandlerContext context, Object message, ChannelPromise promise)
        throws Exception {
      // The real packet is remembered even while hidden, so unhiding restores what the server last
      // sent for that slot.
      if (message instanceof PacketPlayOutScoreboardDisplayObjective packet && sidebar(packet.b())) {
        latest.put(packet.b(), packet);
        if (hidden) {
          message =
              new PacketPlayOutScoreboardDisplayObjective(
                  packet.b(), null);
        }
      } else if (message instanceof PacketPlayOutScoreboardObjective packet && packet.d() == 1) {
        // For an objective packet whose d() is 1, remembered displays whose c() equals that
        // packet's b() are dropped, so they are not resent later.
        latest.entrySet()
            .removeIf(entry -> Objects.equals(entry.getValue().c(), packet.b()));
      }
      super.write(context, message, promise);
    }

    void hide(boolean value) {
      if (hidden == value) {
        return;
      }
      hidden = value;
      var context = channel.pipeline().context(this);
      // With no context yet, only the flag changes; write applies it to packets that pass through
      // later.
      if (context == null) {
        return;
      }
      if (value) {
        for (int i = 0; i < 19; i++) {
          if (sidebar(i)) {
            // context.write starts at the next handler toward the head, so these packets skip this
            // gate's own write and are neither recorded nor rewritten.
            context.write(new PacketPlayOutScoreboardDisplayObjective(i, null));
          }
        }
      } else {
        for (var packet : latest.values()) {
          context.write(packet);
        }
      }
      // A single flush sends every queued packet together.
      context.flush();
    }
  }
}
