// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.decoration.EntityItemFrame;

/** Spawns an entity; the stand-in only spawns item frames. */
public class PacketPlayOutSpawnEntity implements Packet<PacketListenerPlayOut> {
    private final int a;
    private final UUID b;
    private final double c;
    private final double d;
    private final double e;
    private final int k;

    /**
     * Carries no entity type, rotation or velocity, unlike the server.
     */
    public PacketPlayOutSpawnEntity(EntityItemFrame entity, int data) {
        this.a = entity.getId();
        this.b = entity.getUniqueID();
        this.c = entity.locX();
        this.d = entity.locY();
        this.e = entity.locZ();
        this.k = data;
    }
}
