/*
 * Places a quest marker on the minimap as a secondary layer at a fixed block position in a world,
 * drawn with the given icon and carrying a text label.
 */
package sk.dalsalio.minimap.quest;

import org.bukkit.Location;

import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.icon.MinimapIcon;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;

public final class QuestMarkerLayer extends SecondaryMinimapLayer {
    private final String label;

    public QuestMarkerLayer(MinimapLayer baseLayer, Location location, MinimapIcon icon, String label) {
        // Only the block X and Z of the location are passed, so its height and any fractional
        // coordinates are dropped.
        super(baseLayer, new MinimapIconRenderer(icon), true, true, location.getWorld(), location.getBlockX(), location.getBlockZ(), 0.065f);
        this.label = label;
    }

    public String label() {
        return this.label;
    }
}
