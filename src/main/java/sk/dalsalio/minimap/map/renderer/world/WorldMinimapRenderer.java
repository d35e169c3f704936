/*
 * Contract for layer renderers that paint world terrain: a full redraw of a 128-block square from
 * its minimum corner, and a single-pixel redraw for one block.
 */
package sk.dalsalio.minimap.map.renderer.world;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.renderer.MinimapLayerRenderer;

public interface WorldMinimapRenderer extends MinimapLayerRenderer {

    void renderFully(World world, final int originX, final int originZ, final byte[] bytes);
    void updateBlock(Block block, final int index, final byte[] bytes);

    @Override
    default void render(final Minimap minimap, final MinimapLayer layer, final byte[] bytes) {
        Location location = minimap.holder().getLocation();
        // A holder at block (100, -20) gives origin (36, -84), so the holder sits 64 blocks in on
        // each axis.
        renderFully(location.getWorld(), location.getBlockX() - 64, location.getBlockZ() - 64, bytes);
    }
}
