/*
 * Holds back the server's time-update packets to a player while their minimap reports motion. Each
 * player gets a Gate outbound handler, inserted before "packet_handler" on the channel's event
 * loop. sample moves the gate's volatile deadline 250 ms ahead on each continuous moving sample,
 * or clears it. A time packet is dropped only if it continues the previous one steadily, wall time
 * agrees with the ticks, and the deadline hasn't passed. Joining attaches a gate; quitting and
 * close detach it, and a world change clears its history.
 */
package sk.dalsalio.minimap.clientside.gui;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

final class MinimapMotionClock implements Listener, AutoCloseable {
    /**
     * The handler name is checked so that a channel never gets the handler twice.
     */
    private static final String NAME = "dalsalio_minimap_motion_clock";
    private final Map<UUID, Gate> gates = new ConcurrentHashMap<>();
    private volatile boolean closed;

    MinimapMotionClock(Plugin plugin) {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        Bukkit.getOnlinePlayers().forEach(this::attach);
    }

    private void attach(Player player) {
        Channel channel = ((CraftPlayer) player).getHandle()
                .b.a.k;
        Gate gate = new Gate(channel);
        // Only the first gate registered for a player is installed; a second attach leaves it
        // alone.
        if (gates.putIfAbsent(player.getUniqueId(), gate) != null) {
            return;
        }
        channel.eventLoop().execute(() -> {
            // Pipeline changes run on the channel's event loop; the closed check stops a queued
            // insert that runs after close.
            if (closed || channel.pipeline().get(NAME) != null) {
                return;
            }
            channel.pipeline().addBefore("packet_handler", NAME, gate);
        });
    }

    /**
     * A broken run releases packets at once; a moving sample holds them for 250 ms; a continuous
     * sample without motion lets the current deadline run out.
     */
    void sample(Player player, boolean continuous, boolean moving) {
        Gate gate = gates.get(player.getUniqueId());
        if (gate == null) {
            return;
        }
        if (!continuous) {
            gate.movingUntil = 0;
        } else if (moving) {
            gate.movingUntil = System.nanoTime() + 250_000_000L;
        }
    }

    /**
     * LOWEST makes this listener run before the other priorities, so the gate exists early on
     * join.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void join(PlayerJoinEvent event) {
        attach(event.getPlayer());
    }

    @EventHandler
    public void world(PlayerChangedWorldEvent event) {
        Gate gate = gates.get(event.getPlayer().getUniqueId());
        if (gate != null) {
            gate.movingUntil = 0;
            // previous is only touched on the event loop, so it is cleared there; the next time
            // packet then can't count as continuous and is passed on.
            gate.channel.eventLoop().execute(() -> gate.previous = null);
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        detach(event.getPlayer().getUniqueId());
    }

    private void detach(UUID id) {
        Gate gate = gates.remove(id);
        if (gate == null) {
            return;
        }
        gate.movingUntil = 0;
        // The handler is removed only if the one registered under NAME is still this gate.
        gate.channel.eventLoop().execute(() -> {
            if (gate.channel.pipeline().get(NAME) == gate) {
                gate.channel.pipeline().remove(gate);
            }
        });
    }

    @Override
    public void close() {
        // closed is set before detaching so that queued attach tasks skip inserting.
        closed = true;
        HandlerList.unregisterAll(this);
        for (UUID id : List.copyOf(gates.keySet())) {
            detach(id);
        }
    }

    private static final class Gate extends ChannelOutboundHandlerAdapter {
        final Channel channel;
        volatile long movingUntil;
        MotionClockState previous;
        long previousNanos;

        Gate(Channel channel) {
            this.channel = channel;
        }

        @Override
        public void write(
                ChannelHandlerContext context,
                Object packet,
                ChannelPromise promise) throws Exception {
            MotionClockState next = MotionTimePacket.read(packet);
            if (next != null) {
                // With no previous state, continues returns false and the short-circuit skips
                // reading previous.age. Example: 1 s of wall time expects 20 ticks, so an age step
                // of 19 gives 1 < 2 and counts.
                long now = System.nanoTime();
                // Wall time since the last update must match the elapsed game ticks (50 ms each).
                boolean continuous = next.continues(previous)
                        && Math.abs(
                                        (now - previousNanos)
                                                / 50_000_000d
                                                - (next.age() - previous.age())) < 2d;
                // The state is updated whether or not the packet is dropped, so each packet is
                // checked against the one just before it.
                previous = next;
                previousNanos = now;
                if (continuous && now < movingUntil) {
                    // A dropped packet's reference is released and its promise completed, so the
                    // writer isn't left waiting.
                    ReferenceCountUtil.release(packet);
                    promise.trySuccess();
                    return;
                }
            }
            super.write(context, packet, promise);
        }
    }
}
