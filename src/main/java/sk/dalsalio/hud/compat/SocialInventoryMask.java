/*
 * Blanks slots in outbound item packets for chosen players while the server keeps the real items.
 * hide installs one Netty outbound handler per player and stores a Mask holding the slot boundary.
 * The handler rewrites packets only while a Mask exists, so restore just drops the Mask and
 * resends the inventory.
 */
package sk.dalsalio.hud.compat;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.network.protocol.game.PacketPlayOutSetSlot;
import net.minecraft.network.protocol.game.PacketPlayOutWindowItems;
import net.minecraft.world.item.ItemStack;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

/** Hides inventory slots from the client while the server keeps the real items. */
public final class SocialInventoryMask implements AutoCloseable {
    private static final String HANDLER = "dalsalio_social_inventory";
    /**
     * When a player has no entry here, the handler passes packets through unchanged.
     */
    private final Map<UUID, Mask> masks = new ConcurrentHashMap<>();
    /**
     * Ensures the handler is added only once per player id.
     */
    private final Map<UUID, Channel> channels = new ConcurrentHashMap<>();

    /** Registers the outbound packet mask once, then replaces its slot boundary. */
    public void hide(Player player, int top) {
        UUID id = player.getUniqueId();
        Channel channel = ((CraftPlayer) player).getHandle().b.a.k;
        if (channels.putIfAbsent(id, channel) == null) channel.pipeline().addBefore("packet_handler", HANDLER, new ChannelOutboundHandlerAdapter() {
            @Override public void write(ChannelHandlerContext context, Object msg, ChannelPromise promise) throws Exception {
                Mask mask = masks.get(id);
                if (mask != null) {
                    // The b() value of an open-window packet becomes the container to mask.
                    // Window-items packets for that container, or for id 0, get a copied slot
                    // list. Id 0 is blanked from index 0 and other ids from top; for example, top
                    // 27 over 63 slots blanks slots 27 to 62. Set-slot packets get ItemStack.b
                    // when their b() matches the container and c() is at least top, or when b() is
                    // 0 or -2.
                    if (msg instanceof PacketPlayOutOpenWindow open) mask.container = open.b();
                    else if (msg instanceof PacketPlayOutWindowItems items && (MenuPackets.id(items) == mask.container || MenuPackets.id(items) == 0)) {
                        List<ItemStack> slots = new ArrayList<>(MenuPackets.items(items));
                        for (int i = MenuPackets.id(items) == 0 ? 0 : mask.top; i < slots.size(); i++) slots.set(i, ItemStack.b);
                        msg = MenuPackets.content(MenuPackets.id(items), MenuPackets.state(items), slots);
                    } else if (msg instanceof PacketPlayOutSetSlot slot && (slot.b() == mask.container && slot.c() >= mask.top || slot.b() == 0 || slot.b() == -2)) msg = MenuPackets.slot(slot, ItemStack.b);
                }
                super.write(context, msg, promise);
            }
        });
        // Each call makes a new Mask but carries over the recorded container, so a new boundary
        // also applies to a window that is already open.
        masks.compute(id, (key, old) -> { Mask mask = new Mask(top); if (old != null) mask.container = old.container; return mask; });
    }

    public void restore(Player player) { masks.remove(player.getUniqueId()); if (player.isOnline()) player.updateInventory(); }

    public void disconnect(UUID id) {
        masks.remove(id);
        Channel channel = channels.remove(id);
        // Removal runs on the channel's event loop and first checks that the handler is present,
        // because removing a pipeline handler by name throws when it is missing.
        if (channel != null) channel.eventLoop().execute(() -> {
            if (channel.pipeline().get(HANDLER) != null) channel.pipeline().remove(HANDLER);
        });
    }

    @Override public void close() {
        // The key sets are copied because restore and disconnect remove entries while the loops
        // run.
        for (UUID id : List.copyOf(masks.keySet())) { Player player = Bukkit.getPlayer(id); if (player != null) restore(player); }
        for (UUID id : List.copyOf(channels.keySet())) disconnect(id);
    }

    private static final class Mask { final int top; volatile int container = -1; Mask(int top) { this.top = top; } }
}
