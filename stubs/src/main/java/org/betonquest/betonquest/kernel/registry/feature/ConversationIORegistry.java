// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.kernel.registry.feature;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.conversation.ConversationIOFactory;

public class ConversationIORegistry {
    private final Map<String, ConversationIOFactory> factories = new LinkedHashMap<>();

    public void register(String name, ConversationIOFactory factory) {
        factories.put(name, factory);
    }

    public ConversationIOFactory getFactory(String name) throws QuestException {
        ConversationIOFactory factory = factories.get(name);
        if (factory == null) {
            throw new QuestException("Unknown conversation IO: " + name);
        }
        return factory;
    }

    public Set<String> keySet() {
        return factories.keySet();
    }
}
