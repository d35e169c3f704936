/*
 * Loads extra layouts from the YAML files in the display folder into a map that is cleared and
 * refilled on each reload.
 */
package sk.dalsalio.hud.manager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.model.HudLayout;

/** Extra layouts from the display folder; they are built into the pack beside the regular layouts. */
public class DisplayManager {

    public record Display(HudLayout layout) { }

    private final Map<String, Display> displays = new HashMap<>();

    public void reload(DalsalioHUD plugin) {
        displays.clear();
        AssetManager.readSections(plugin, "display", "display", section -> {
            HudLayout layout = new HudLayout(section);
            // Names are checked against the layouts loaded at this moment. A clash throws, and
            // readSections logs it and skips that display.
            if (plugin.layouts().has(layout.getKey()))
                throw new IllegalArgumentException("A layout with this name already exists.");
            displays.put(layout.getKey(), new Display(layout));
        });
    }

    public boolean hasDisplays() {
        return !displays.isEmpty();
    }

    public Collection<Display> getDisplays() {
        // Returns the live view of the map, which the next reload clears.
        return displays.values();
    }
}
