// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.saveddata.maps.MapIcon;
import net.minecraft.world.level.saveddata.maps.WorldMap;

public class PacketPlayOutMap implements Packet<PacketListenerPlayOut> {
    private final int a;
    private final byte b;
    private final boolean c;
    private final List<MapIcon> d;
    private final WorldMap.b e;

    public PacketPlayOutMap(int mapId, byte scale, boolean locked, Collection<MapIcon> icons, WorldMap.b patch) {
        this.a = mapId;
        this.b = scale;
        this.c = locked;
        // List.copyOf rejects a null icon; the server copies icons into an ArrayList.
        this.d = icons == null ? null : List.copyOf(icons);
        this.e = patch;
    }
}
