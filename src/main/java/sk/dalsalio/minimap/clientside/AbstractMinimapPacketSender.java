/*
 * Builds whole-minimap spawn and despawn on the per-layer spawnLayer and despawnLayer calls left
 * to subclasses. The primary layer is visited first, then the base layer of each secondary layer.
 */
package sk.dalsalio.minimap.clientside;

import java.util.function.Consumer;

import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;

public abstract class AbstractMinimapPacketSender implements MinimapPacketSender {

    /**
     * With checkWorld set, a secondary layer is skipped if its world is neither null nor the
     * holder's world; despawning passes false, so every base layer is removed.
     */
    private void layers(Minimap minimap, boolean checkWorld, Consumer<MinimapLayer> action) {
        action.accept(minimap.primaryLayer());
        minimap.secondaryLayers().values().stream()
                .filter(value -> !checkWorld || value.getWorld() == null
                    || minimap.holder().getWorld().equals(value.getWorld()))
                .map(SecondaryMinimapLayer::getBaseLayer)
                .forEach(action);
    }

    @Override
    public void spawnMinimap(Minimap minimap) {
        layers(minimap, true, l -> spawnLayer(minimap.holder(), l));
    }

    @Override
    public void despawnMinimap(Minimap minimap) {
        layers(minimap, false, l -> despawnLayer(minimap.holder(), l));
    }
}
