/*
 * Holds the one renderer given at construction and returns it for every world; get never reads its
 * world argument.
 */
package sk.dalsalio.minimap.map.renderer.world.provider;

import org.bukkit.World;

import sk.dalsalio.minimap.map.renderer.world.WorldMinimapRenderer;

/** Hands out the terrain renderer used for a world. */
public class MinimapWorldRendererProvider {
    private final WorldMinimapRenderer renderer;

    public MinimapWorldRendererProvider(WorldMinimapRenderer renderer) {
        this.renderer = renderer;
    }

    public WorldMinimapRenderer get(World world) {
        return renderer;
    }
}
