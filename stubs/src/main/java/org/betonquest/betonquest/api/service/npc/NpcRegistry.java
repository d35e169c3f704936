// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.service.npc;

import java.util.Set;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.identifier.NpcIdentifier;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.quest.npc.Npc;
import org.betonquest.betonquest.api.quest.npc.NpcFactory;

public interface NpcRegistry {
    NpcFactory getFactory(String name) throws QuestException;

    Set<NpcIdentifier> getIdentifier(Npc<?> npc, OnlineProfile profile);
}
