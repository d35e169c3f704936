package sk.dalsalio.minimap.clientside;

import java.util.Map;

import org.bukkit.World;
import org.bukkit.entity.Player;

import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.MinimapScreenPosition;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.renderer.MinimapLayerRenderer;

/**
 * Creates clientside layer and minimap handles.
 */
public interface ClientsideMinimapFactory {

    MinimapLayer createMinimapLayer(World world, MinimapLayerRenderer renderer);

    /**
     * Creates a minimap around an existing primary layer.
     */
    Minimap createMinimap(Player holder, MinimapScreenPosition position,
                          MinimapLayer primaryLayer,
                          Map<String, SecondaryMinimapLayer> secondaryLayers);

    default Minimap createMinimap(Player holder, MinimapScreenPosition position,
                                   MinimapLayer primaryLayer) {
        // Implementations of the four-argument overload must accept a null secondary-layer map.
        return createMinimap(holder, position, primaryLayer, null);
    }

    /** Creates a minimap with a new primary layer in the holder's world using the given renderer. */
    default Minimap createMinimap(Player holder, MinimapScreenPosition position,
                                   MinimapLayerRenderer renderer) {
        // The new primary layer is bound to the world the holder is in at call time.
        return createMinimap(holder, position,
            createMinimapLayer(holder.getWorld(), renderer));
    }
}
