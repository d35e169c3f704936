// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class PacketPlayOutSetSlot implements Packet<PacketListenerPlayOut> {
    private final int a;
    private final int b;
    private final ItemStack c;

    public PacketPlayOutSetSlot(int containerId, int slot, ItemStack item) {
        this.a = containerId;
        this.b = slot;
        this.c = item;
    }

    /** getContainerId */
    public int b() {
        return a;
    }

    /** getSlot */
    public int c() {
        return b;
    }

    /** getItem */
    public ItemStack d() {
        return c;
    }
}
