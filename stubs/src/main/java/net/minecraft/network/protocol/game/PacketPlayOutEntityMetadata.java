// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.DataWatcher;

public class PacketPlayOutEntityMetadata implements Packet<PacketListenerPlayOut> {
    private final int a;
    private final Map<String, Object> b;

    public PacketPlayOutEntityMetadata(int entityId, DataWatcher watcher, boolean all) {
        this.a = entityId;
        // Ignores all; the server sends only changed values when false.
        this.b = watcher.values();
    }
}
