// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.service.npc;

import java.util.List;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.identifier.NpcIdentifier;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.npc.Npc;
import org.bukkit.entity.Player;

public interface NpcManager {
    List<Npc<?>> getAll(Profile profile, NpcIdentifier npc) throws QuestException;

    boolean isHidden(NpcIdentifier npc, OnlineProfile profile);

    boolean isHidden(Npc<?> npc, Player player);
}
