// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutEntityDestroy implements Packet<PacketListenerPlayOut> {
    private final int[] a;

    public PacketPlayOutEntityDestroy(int... entityIds) {
        this.a = entityIds.clone();
    }
}
