package sk.dalsalio.minimap.map.renderer.world.cache;

import org.bukkit.Location;
import org.bukkit.World;

import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.renderer.world.WorldMinimapRenderer;

/** A world renderer whose terrain is kept in 128x128 tiles by a {@link WorldMapCache}. */
public interface CacheableWorldMinimapRenderer extends WorldMinimapRenderer {

    WorldMapCache<?> getWorldMapCache();

    /**
     * Renders the 16x16 patch {@code patch} (0-63, row-major) of the tile whose north-west block is baseX/baseZ.
     * Returns false while a chunk it needs is not loaded.
     */
    boolean renderPatch(World world, int baseX, int baseZ, int patch, byte[] bytes);

    /** Composes the window around the holder from cached tiles instead of rendering it block by block. */
    @Override
    default void render(final Minimap minimap, final MinimapLayer layer, final byte[] bytes) {
        Location location = minimap.holder().getLocation();
        // Starting 64 blocks west and north of the holder centres the window on them. A holder at
        // x 100 gets columns 36 to 163.
        getWorldMapCache().window(location.getWorld(), location.getBlockX() - 64, location.getBlockZ() - 64, bytes);
    }
}
