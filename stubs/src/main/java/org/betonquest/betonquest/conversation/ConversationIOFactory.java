// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.conversation;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.profile.OnlineProfile;

@FunctionalInterface
public interface ConversationIOFactory {
    ConversationIO parse(Conversation conversation, OnlineProfile onlineProfile) throws QuestException;
}
