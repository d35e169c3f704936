// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.config.section.multi;

import org.bukkit.configuration.Configuration;

public interface MultiConfiguration extends Configuration {
}
