// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.conversation;

import net.kyori.adventure.text.Component;
import org.bukkit.configuration.ConfigurationSection;

public interface ConversationIO {
    default void begin() {
    }

    void setNpcResponse(Component npcName, Component response);

    void addPlayerOption(Component option, ConfigurationSection properties);

    void display();

    void clear();

    void end(Runnable callback);
}
