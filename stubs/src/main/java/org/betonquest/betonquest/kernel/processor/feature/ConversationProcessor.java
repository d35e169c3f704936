// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.kernel.processor.feature;

import java.util.Optional;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.identifier.ConversationIdentifier;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.service.conversation.ConversationManager;
import org.betonquest.betonquest.conversation.ConversationData;
import org.bukkit.Location;

public class ConversationProcessor implements ConversationManager {
    public ConversationData getData(ConversationIdentifier conversation) throws QuestException {
        throw new UnsupportedOperationException("stand-in");
    }

    @Override
    public Optional<ConversationIdentifier> getActive(OnlineProfile profile) {
        throw new UnsupportedOperationException("stand-in");
    }

    @Override
    public boolean hasActive(OnlineProfile profile) {
        throw new UnsupportedOperationException("stand-in");
    }

    @Override
    public boolean canStart(OnlineProfile profile, ConversationIdentifier conversation) {
        throw new UnsupportedOperationException("stand-in");
    }

    @Override
    public void start(OnlineProfile profile, ConversationIdentifier conversation, Location center,
                      String startingOption) throws QuestException {
        throw new UnsupportedOperationException("stand-in");
    }

    @Override
    public void cancel(OnlineProfile profile) {
        throw new UnsupportedOperationException("stand-in");
    }
}
