/*
 * Creates minimap handles for the GUI backend: layers get fresh ids with the world argument
 * unused, and minimaps get their own ordered secondary-layer map.
 */
package sk.dalsalio.minimap.clientside.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.World;
import org.bukkit.entity.Player;

import sk.dalsalio.minimap.clientside.ClientsideMinimapFactory;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.MinimapScreenPosition;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.renderer.MinimapLayerRenderer;

public final class GuiClientsideMinimapFactory implements ClientsideMinimapFactory {
    /**
     * Ids count down atomically from -1,000,000, so each layer made here gets a distinct negative
     * id even across threads.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(-1_000_000);

    @Override public MinimapLayer createMinimapLayer(World world, MinimapLayerRenderer renderer) {
        return new MinimapLayer(NEXT_ID.getAndDecrement(), null, null, renderer);
    }

    @Override public Minimap createMinimap(Player holder, MinimapScreenPosition position,
                                           MinimapLayer primaryLayer,
                                           Map<String, SecondaryMinimapLayer> secondaryLayers) {
        // A null map gives an empty LinkedHashMap; otherwise the copy keeps insertion order and
        // later changes to the caller's map do not reach the minimap.
        Map<String, SecondaryMinimapLayer> secondary =
            secondaryLayers == null ? new LinkedHashMap<>() : new LinkedHashMap<>(secondaryLayers);
        return new Minimap(holder, position, primaryLayer, secondary);
    }
}
