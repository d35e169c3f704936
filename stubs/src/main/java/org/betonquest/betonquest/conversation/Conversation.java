// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.conversation;

import org.betonquest.betonquest.api.identifier.ConversationIdentifier;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.bukkit.Location;

public class Conversation {
    private final OnlineProfile onlineProfile;
    private final ConversationIdentifier identifier;
    private final Location center;

    public Conversation(OnlineProfile onlineProfile, ConversationIdentifier identifier, Location center) {
        this.onlineProfile = onlineProfile;
        this.identifier = identifier;
        this.center = center;
    }

    public Location getCenter() {
        return center;
    }

    public boolean isMovementBlock() {
        throw new UnsupportedOperationException("stand-in");
    }

    public boolean isActive() {
        throw new UnsupportedOperationException("stand-in");
    }

    public void suspend() {
        throw new UnsupportedOperationException("stand-in");
    }

    public void endConversation() {
        throw new UnsupportedOperationException("stand-in");
    }

    public void passPlayerAnswer(int number) {
        throw new UnsupportedOperationException("stand-in");
    }
}
