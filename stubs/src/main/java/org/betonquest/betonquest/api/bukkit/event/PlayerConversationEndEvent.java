// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.bukkit.event;

import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.conversation.Conversation;
import org.bukkit.event.HandlerList;

public class PlayerConversationEndEvent extends ProfileEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Conversation conversation;

    public PlayerConversationEndEvent(Profile profile, Conversation conversation) {
        super(profile, false);
        this.conversation = conversation;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
