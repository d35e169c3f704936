// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.kernel.processor.feature;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.identifier.ConversationIdentifier;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.service.conversation.ConversationManager;
import org.betonquest.betonquest.api.text.Text;
import org.betonquest.betonquest.conversation.Conversation;
import org.betonquest.betonquest.conversation.ConversationData;
import org.betonquest.betonquest.kernel.QuestCore;
import org.bukkit.Location;

/** The running conversations, one per player; the default IO is the BetonQuest config's default_conversation_IO. */
public class ConversationProcessor implements ConversationManager {
    private final Map<UUID, Conversation> active = new ConcurrentHashMap<>();

    private static QuestCore core() {
        return (QuestCore) BetonQuest.getInstance().getBetonQuestApi();
    }

    public ConversationData getData(ConversationIdentifier conversation) throws QuestException {
        Text quester = core().text(conversation.getPackage().getConfig().get("conversations." + conversation.get() + ".quester"));
        if (quester == null) throw new QuestException("Conversation " + conversation.getFull() + " has no quester");
        return new ConversationData(new ConversationData.PublicData(quester));
    }

    public Conversation getConversation(OnlineProfile profile) {
        return active.get(profile.getPlayerUUID());
    }

    @Override
    public Optional<ConversationIdentifier> getActive(OnlineProfile profile) {
        return Optional.ofNullable(active.get(profile.getPlayerUUID())).map(Conversation::getIdentifier);
    }

    @Override
    public boolean hasActive(OnlineProfile profile) {
        return active.containsKey(profile.getPlayerUUID());
    }

    @Override
    public boolean canStart(OnlineProfile profile, ConversationIdentifier conversation) {
        try {
            return !hasActive(profile) && new Conversation(profile, conversation, null).startOptionFor(null) != null;
        } catch (QuestException e) {
            return false;
        }
    }

    @Override
    public void start(OnlineProfile profile, ConversationIdentifier conversation, Location center,
                      String startingOption) throws QuestException {
        if (hasActive(profile)) throw new QuestException(profile + " is already in a conversation");
        Conversation running = new Conversation(profile, conversation, center);
        active.put(profile.getPlayerUUID(), running);
        try {
            if (!running.begin(startingOption,
                    BetonQuest.getInstance().getConfig().getString("default_conversation_IO", "simple"))) {
                active.remove(profile.getPlayerUUID(), running);
            }
        } catch (QuestException | RuntimeException e) {
            active.remove(profile.getPlayerUUID(), running);
            throw e;
        }
    }

    @Override
    public void cancel(OnlineProfile profile) {
        Conversation running = active.get(profile.getPlayerUUID());
        if (running != null) running.endConversation();
    }

    /** A conversation ended; the player may start another. */
    public void ended(Conversation conversation) {
        active.remove(conversation.getProfile().getPlayerUUID(), conversation);
    }
}
