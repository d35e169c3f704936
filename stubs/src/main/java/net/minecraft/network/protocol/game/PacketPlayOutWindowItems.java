// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class PacketPlayOutWindowItems implements Packet<PacketListenerPlayOut> {
    private final int a;
    private final List<ItemStack> b;

    public PacketPlayOutWindowItems(int containerId, NonNullList<ItemStack> items) {
        this.a = containerId;
        this.b = List.copyOf(items);
    }

    /** getContainerId */
    public int b() {
        return a;
    }

    /** getItems */
    public List<ItemStack> c() {
        return b;
    }
}
