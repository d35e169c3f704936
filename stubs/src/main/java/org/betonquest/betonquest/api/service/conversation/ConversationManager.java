// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.service.conversation;

import java.util.Optional;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.identifier.ConversationIdentifier;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.bukkit.Location;

public interface ConversationManager {
    Optional<ConversationIdentifier> getActive(OnlineProfile profile);

    boolean hasActive(OnlineProfile profile);

    boolean canStart(OnlineProfile profile, ConversationIdentifier conversation);

    void start(OnlineProfile profile, ConversationIdentifier conversation, Location center, String startingOption)
            throws QuestException;

    void cancel(OnlineProfile profile);
}
