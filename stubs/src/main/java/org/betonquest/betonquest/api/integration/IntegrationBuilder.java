// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.integration;

import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.common.function.QuestConsumer;
import org.betonquest.betonquest.api.common.function.QuestRunnable;
import org.bukkit.plugin.Plugin;

public interface IntegrationBuilder {
    IntegrationBuilder enable(QuestConsumer<BetonQuestApi> enable);

    IntegrationBuilder postEnable(QuestConsumer<BetonQuestApi> postEnable);

    IntegrationBuilder disable(QuestRunnable disable);

    void integrate(Plugin plugin);
}
