// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api;

import org.betonquest.betonquest.api.config.quest.QuestPackageManager;
import org.betonquest.betonquest.api.data.Persistence;
import org.betonquest.betonquest.api.profile.ProfileProvider;
import org.betonquest.betonquest.api.reload.Reloader;
import org.betonquest.betonquest.api.service.ServiceFeature;
import org.betonquest.betonquest.api.service.action.ActionManager;
import org.betonquest.betonquest.api.service.action.ActionRegistry;
import org.betonquest.betonquest.api.service.compass.CompassManager;
import org.betonquest.betonquest.api.service.condition.ConditionManager;
import org.betonquest.betonquest.api.service.condition.ConditionRegistry;
import org.betonquest.betonquest.api.service.conversation.ConversationManager;
import org.betonquest.betonquest.api.service.identifier.Identifiers;
import org.betonquest.betonquest.api.service.instruction.Instructions;
import org.betonquest.betonquest.api.service.npc.NpcManager;
import org.betonquest.betonquest.api.service.npc.NpcRegistry;
import org.betonquest.betonquest.api.service.objective.ObjectiveManager;
import org.betonquest.betonquest.api.service.objective.ObjectiveRegistry;

public interface BetonQuestApi {
    ProfileProvider profiles();

    QuestPackageManager packages();

    Instructions instructions();

    Identifiers identifiers();

    ServiceFeature<ActionManager, ActionRegistry> actions();

    ServiceFeature<ConditionManager, ConditionRegistry> conditions();

    ServiceFeature<ObjectiveManager, ObjectiveRegistry> objectives();

    ServiceFeature<NpcManager, NpcRegistry> npcs();

    Reloader reloader();

    Persistence persistence();

    CompassManager compasses();

    ConversationManager conversations();
}
