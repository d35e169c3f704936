package sk.dalsalio.hud.compat;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;

/** Adjusts the player portrait head layer in configurations that still hold the generated values. */
public final class PlayerPortraitAlignment {
    private PlayerPortraitAlignment() {
    }

    /** Updates only the two known untouched presets and saves the file if anything changed. */
    public static void migrate(File config) throws IOException {
        if (!config.isFile()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        boolean changed = false;

        // Hand-edited values are left alone; only the previous generated preset is moved.
        for (String base : new String[] {"player", "player-compact"}) {
            String l = base + ".layers.head.";
            // A missing offset defaults to -999 and never matches, while a missing scale counts as
            // 1. Example: offset 8,9 with scale 1 becomes offset.x 7 and scale.x 1.025, keeping
            // offset.y 9.
            if (!"player-avatar".equals(yaml.getString(l + "font"))
                    || yaml.getDouble(l + "offset.x", -999D) != 8D
                    || yaml.getDouble(l + "offset.y", -999D) != 9D
                    || yaml.getDouble(l + "scale.x", 1D) != 1D
                    || yaml.getDouble(l + "scale.y", 1D) != 1D) {
                continue;
            }
            yaml.set(l + "offset.x", 7);
            yaml.set(l + "scale.x", 1.025D);
            changed = true;
        }
        // Nothing is written when neither preset matched.
        if (changed) {
            yaml.save(config);
        }
    }
}
