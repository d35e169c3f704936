// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.Containers;

public class PacketPlayOutOpenWindow implements Packet<PacketListenerPlayOut> {
    private final int a;
    private final Containers<?> b;
    private final IChatBaseComponent c;

    public PacketPlayOutOpenWindow(int containerId, Containers<?> type, IChatBaseComponent title) {
        this.a = containerId;
        this.b = type;
        this.c = title;
    }

    /** getContainerId */
    public int b() {
        return a;
    }

    /** getType */
    public Containers<?> c() {
        return b;
    }

    /** getTitle */
    public IChatBaseComponent d() {
        return c;
    }
}
