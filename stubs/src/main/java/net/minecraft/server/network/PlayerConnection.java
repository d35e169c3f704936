// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.server.network;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.EntityPlayer;

public class PlayerConnection {
    public final NetworkManager a;
    public EntityPlayer b;

    public PlayerConnection(NetworkManager connection, EntityPlayer player) {
        this.a = connection;
        this.b = player;
        player.b = this;
    }

    public void sendPacket(Packet<?> packet) {
        a.sendPacket(packet);
    }
}
