/*
 * Keeps at most one death marker per minimap, stored in its secondary layers under the key
 * "death_point". show first calls clear, so any earlier marker is removed and despawned. It then
 * builds a marker layer pinned to the death block's X and Z and stores it. It sends the spawn
 * packet only when the holder is in the death world.
 */
package sk.dalsalio.minimap.map;

import java.util.LinkedHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import sk.dalsalio.minimap.config.Config;
import sk.dalsalio.minimap.map.icon.MinimapIcon;
import sk.dalsalio.minimap.map.marker.MarkerMinimapLayer;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;

final class DeathMarkerController {

    private DeathMarkerController() {}

    static void clear(Minimap minimap, MinimapProvider provider) {
        LinkedHashMap<String, SecondaryMinimapLayer> secondaryLayers = minimap.secondaryLayers();
        if (!secondaryLayers.containsKey("death_point")) {
            return;
        }

        SecondaryMinimapLayer layer = secondaryLayers.remove("death_point");
        if (layer == null) {
            return;
        }

        // Despawn is sent for the stored layer's base layer, the same object that show passed to
        // spawnLayer.
        provider.packetSender().despawnLayer(minimap.holder(), layer.getBaseLayer());
    }

    static void show(Minimap minimap, MinimapProvider provider, Location deathLocation) {
        clear(minimap, provider);

        MinimapIcon icon = provider.iconProvider().getIcon("death");
        if (icon == null) {
            return;
        }

        World world = deathLocation.getWorld();
        if (world == null) {
            return;
        }

        Player holder = minimap.holder();
        // The base layer is built for the holder's current world, even when the death happened in
        // another world.
        MinimapLayer baseLayer = provider
                .clientsideMinimapFactory()
                .createMinimapLayer(holder.getWorld(), null);
        MarkerMinimapLayer layer = new MarkerMinimapLayer(
                baseLayer,
                new MinimapIconRenderer(icon),
                true,
                Config.instance().markers.deathMarker.stickToBorder,
                world,
                deathLocation.getBlockX(),
                deathLocation.getBlockZ(),
                0.05F
        );
        // The layer is stored before the world check, so it is kept even when no spawn packet is
        // sent.
        minimap.secondaryLayers().put("death_point", layer);

        if (!holder.getWorld().equals(world)) {
            return;
        }

        provider.packetSender().spawnLayer(holder, baseLayer);
    }
}
