/*
 * Turns minimap layers into packets for one player at a time. Pixel patches go out as map data for
 * the layer's map id, and each layer's two item frames are spawned, given their metadata and
 * destroyed by entity id. Nothing is kept per player; every method builds its packets from the
 * layer and the player's current location.
 */
package sk.dalsalio.minimap.clientside.impl;

import java.util.Arrays;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutMap;
import net.minecraft.world.entity.decoration.EntityItemFrame;
import net.minecraft.world.level.saveddata.maps.WorldMap;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.clientside.AbstractMinimapPacketSender;
import sk.dalsalio.minimap.map.MinimapLayer;

/** Sends the layers of {@link NMSClientsideMinimapFactory} as map data and item frame packets. */
public class NMSMinimapPacketSender extends AbstractMinimapPacketSender {

    public NMSMinimapPacketSender(DalsalioMinimap plugin) {
    }

    private static void send(Player player, Packet<?> packet) {
        ((CraftPlayer) player).getHandle().b.sendPacket(packet);
    }

    @Override
    public void updateLayer(Player player, MinimapLayer layer, int minX, int minY, int width, int height,
                            byte[] packedTopColors) {
        // The pixels are cut or zero-padded to exactly width × height bytes, so a 128 × 128 update
        // sends 16384 bytes whatever the array's length.
        send(player, new PacketPlayOutMap(layer.mapId(), (byte) 0, true, null,
                new WorldMap.b(minX, minY, width, height, Arrays.copyOf(packedTopColors, width * height))));
    }

    @Override
    public void spawnFixedLayer(Player player, MinimapLayer layer) {
        // Fixed layers are placed the same way as moving ones.
        spawnLayer(player, layer);
    }

    /** Spawns the layer's frames at the player, one at the feet and one above the head. */
    @Override
    public void spawnLayer(Player player, MinimapLayer layer) {
        Location location = player.getLocation();
        spawn(player, (EntityItemFrame) layer.upperFrame().entity(), location, 2);
        spawn(player, (EntityItemFrame) layer.lowerFrame().entity(), location, 0);
    }

    private static void spawn(Player player, EntityItemFrame frame, Location location, double height) {
        // The frame object only feeds the packets; its position is set right before each spawn so
        // the spawn packet carries this player's location.
        frame.setPosition(location.getX(), location.getY() + height, location.getZ());
        send(player, frame.getPacket());
        // Sent after the spawn so the client already knows the entity id. The spawn packet does
        // not carry the data-watcher values, such as the held map and invisibility.
        send(player, new PacketPlayOutEntityMetadata(frame.getId(), frame.getDataWatcher(), true));
    }

    @Override
    public void despawnLayer(Player player, MinimapLayer layer) {
        // Both frames go in one destroy packet.
        send(player, new PacketPlayOutEntityDestroy(((EntityItemFrame) layer.upperFrame().entity()).getId(),
                ((EntityItemFrame) layer.lowerFrame().entity()).getId()));
    }
}
