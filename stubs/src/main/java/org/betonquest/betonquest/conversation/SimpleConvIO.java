// Stand-in for BetonQuest (its "simple" chat conversation IO), written from DalsalioHUD's calls.
package org.betonquest.betonquest.conversation;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Shows the NPC's line and the numbered answers in chat; the player answers by typing the number. */
public final class SimpleConvIO implements ConversationIO {
    private final Player player;
    private final List<String> options = new ArrayList<>();
    private String npc = "";
    private String response = "";

    public SimpleConvIO(Conversation conversation, OnlineProfile profile) {
        this.player = profile.getPlayer();
    }

    @Override
    public void setNpcResponse(Component npcName, Component response) {
        // Both components are flattened to plain text here, so their colours and other formatting
        // are lost, unlike BetonQuest's simple IO, which sends them formatted.
        this.npc = plain(npcName);
        this.response = plain(response);
    }

    @Override
    public void addPlayerOption(Component option, ConfigurationSection properties) {
        options.add(plain(option));
    }

    @Override
    public void display() {
        player.sendMessage(npc + ": " + response);
        for (int i = 0; i < options.size(); i++) player.sendMessage((i + 1) + ". " + options.get(i));
    }

    @Override
    public void clear() {
        options.clear();
    }

    @Override
    public void end(Runnable callback) {
        callback.run();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
