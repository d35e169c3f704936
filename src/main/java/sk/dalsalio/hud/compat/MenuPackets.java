/*
 * Wraps reading and building of menu content and slot packets so callers need no direct packet
 * API. Reads go through the packets' own accessors, and content packets are rebuilt from a copied
 * item list.
 */
package sk.dalsalio.hud.compat;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.protocol.game.PacketPlayOutSetSlot;
import net.minecraft.network.protocol.game.PacketPlayOutWindowItems;
import net.minecraft.world.item.ItemStack;

import org.bukkit.entity.Player;

public final class MenuPackets {

    private MenuPackets() {}

    public static int id(PacketPlayOutWindowItems packet) { return packet.b(); }
    public static int state(PacketPlayOutWindowItems packet) { return 0; }
    public static List<ItemStack> items(PacketPlayOutWindowItems packet) { return packet.c(); }

    public static PacketPlayOutWindowItems content(int id, int state, List<ItemStack> items) {
        NonNullList<ItemStack> list = NonNullList.a();
        // Items are copied into a fresh NonNullList before the packet is built.
        list.addAll(items);
        return new PacketPlayOutWindowItems(id, list);
    }

    public static PacketPlayOutSetSlot slot(PacketPlayOutSetSlot packet, ItemStack item) {
        // Builds a new slot packet from the given one's b() and c() values, with the item
        // replaced.
        return new PacketPlayOutSetSlot(packet.b(), packet.c(), item);
    }

    public static void closeDialog(Player player) {}
}
