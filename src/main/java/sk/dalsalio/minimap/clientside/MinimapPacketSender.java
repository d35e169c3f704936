/*
 * Declares the per-player packet operations for minimap layers: updating a rectangular region,
 * spawning a layer normally or fixed, removing it, and spawning or despawning a whole minimap,
 * which AbstractMinimapPacketSender derives from the layer calls.
 */
package sk.dalsalio.minimap.clientside;

import org.bukkit.entity.Player;

import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;

/**
 * Platform packet sender for minimap layers.
 */
public interface MinimapPacketSender {
    void updateLayer(Player player, MinimapLayer layer, int minX, int minY,
                     int width, int height, byte[] packedTopColors);
    void spawnFixedLayer(Player player, MinimapLayer layer);
    void spawnLayer(Player player, MinimapLayer layer);
    void spawnMinimap(Minimap minimap);
    void despawnLayer(Player player, MinimapLayer layer);
    void despawnMinimap(Minimap minimap);
}
