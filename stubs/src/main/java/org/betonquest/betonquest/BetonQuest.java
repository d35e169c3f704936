// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest;

import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.kernel.component.ComponentLoader;
import org.bukkit.plugin.java.JavaPlugin;

public class BetonQuest extends JavaPlugin {
    private static BetonQuest instance;

    public static BetonQuest getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    public BetonQuestApi getBetonQuestApi() {
        throw new UnsupportedOperationException("stand-in");
    }

    public ComponentLoader getComponentLoader() {
        throw new UnsupportedOperationException("stand-in");
    }
}
