// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.conversation;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.bukkit.event.PlayerConversationEndEvent;
import org.betonquest.betonquest.api.bukkit.event.PlayerConversationStartEvent;
import org.betonquest.betonquest.api.identifier.ConditionIdentifier;
import org.betonquest.betonquest.api.identifier.ConversationIdentifier;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.kernel.QuestCore;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A running conversation of section conversations.&lt;name&gt;: quester, first, NPC_options / player_options with text,
 * conditions, actions (or events) and pointers, final_actions, conversationIO, stop (movement block). It talks through
 * the conversation IO made by the registered factory.
 */
public class Conversation {
    private final OnlineProfile onlineProfile;
    private final ConversationIdentifier identifier;
    private final Location center;
    private final List<String> answers = new ArrayList<>();
    private ConfigurationSection section;
    private ConversationIO io;
    private boolean active;

    public Conversation(OnlineProfile onlineProfile, ConversationIdentifier identifier, Location center) {
        this.onlineProfile = onlineProfile;
        this.identifier = identifier;
        this.center = center;
    }

    private static QuestCore core() {
        return (QuestCore) BetonQuest.getInstance().getBetonQuestApi();
    }

    public Location getCenter() {
        return center;
    }

    public ConversationIdentifier getIdentifier() {
        return identifier;
    }

    public OnlineProfile getProfile() {
        return onlineProfile;
    }

    public ConversationIO getIO() {
        return io;
    }

    public boolean isMovementBlock() {
        return section != null && "true".equalsIgnoreCase(String.valueOf(section.get("stop")));
    }

    public boolean isActive() {
        return active;
    }

    /** The first starting option (or the given one) whose conditions hold, or null. */
    public String startOptionFor(String startingOption) throws QuestException {
        section = identifier.getPackage().getConfig().getConfigurationSection("conversations." + identifier.get());
        if (section == null) throw new QuestException("No conversation " + identifier.getFull());
        List<String> first = startingOption != null ? List.of(startingOption) : list(section, "first");
        for (String option : first) {
            if (passes(option(true, option))) return option;
        }
        return null;
    }

    /** Starts: PlayerConversationStartEvent, then the IO of conversationIO (else the default) and the NPC's first line. */
    public boolean begin(String startingOption, String defaultIO) throws QuestException {
        String first = startOptionFor(startingOption);
        if (first == null) throw new QuestException("No starting option of " + identifier.getFull() + " is available");
        PlayerConversationStartEvent event = new PlayerConversationStartEvent(onlineProfile, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        String ioName = section.getString("conversationIO", defaultIO).split(",")[0].strip();
        io = core().ioRegistry().getFactory(ioName).parse(this, onlineProfile);
        active = true;
        io.begin();
        npcSays(first);
        return true;
    }

    private void npcSays(String name) throws QuestException {
        ConfigurationSection option = option(true, name);
        core().runAll(onlineProfile, identifier.getPackage(), joined(option, "actions", "events"));
        io.setNpcResponse(text(section, "quester"), text(option, "text"));
        answers.clear();
        for (String pointer : list(option, "pointers")) {
            ConfigurationSection answer = option(false, pointer);
            if (passes(answer)) {
                answers.add(pointer);
                io.addPlayerOption(text(answer, "text"), answer);
            }
        }
        io.display();
        if (answers.isEmpty()) end(true);
    }

    /** The player picks answer number (1 = first shown): its actions run, then the NPC's next line or the end. */
    public void passPlayerAnswer(int number) {
        if (!active || number < 1 || number > answers.size()) return;
        try {
            ConfigurationSection answer = option(false, answers.get(number - 1));
            io.clear();
            core().runAll(onlineProfile, identifier.getPackage(), joined(answer, "actions", "events"));
            for (String pointer : list(answer, "pointers")) {
                if (passes(option(true, pointer))) {
                    npcSays(pointer);
                    return;
                }
            }
        } catch (QuestException e) {
            BetonQuest.getInstance().getLogger().warning("Conversation " + identifier.getFull() + ": " + e.getMessage());
        }
        end(true);
    }

    public void endConversation() {
        end(true);
    }

    /** Ends without the final actions. */
    public void suspend() {
        end(false);
    }

    private void end(boolean finalActions) {
        if (!active) return;
        active = false;
        core().conversations().ended(this);
        io.end(() -> {
            if (finalActions) {
                core().runAll(onlineProfile, identifier.getPackage(), joined(section, "final_actions", "final_events"));
            }
            Bukkit.getPluginManager().callEvent(new PlayerConversationEndEvent(onlineProfile, this));
        });
    }

    private ConfigurationSection option(boolean npc, String name) throws QuestException {
        ConfigurationSection option = section.getConfigurationSection((npc ? npcOptions() : "player_options") + "." + name);
        if (option == null) throw new QuestException("No " + (npc ? "NPC" : "player") + " option " + name + " in "
                + identifier.getFull());
        return option;
    }

    private String npcOptions() {
        return section.isConfigurationSection("npc_options") ? "npc_options" : "NPC_options";
    }

    private boolean passes(ConfigurationSection option) throws QuestException {
        for (String condition : list(option, "conditions")) {
            if (!core().conditions().manager().test(onlineProfile, core().getFactory(ConditionIdentifier.class)
                    .parseIdentifier(identifier.getPackage(), condition))) return false;
        }
        return true;
    }

    private Component text(ConfigurationSection option, String key) {
        try {
            var text = core().text(option.get(key));
            return text == null ? Component.empty() : text.asComponent(onlineProfile);
        } catch (QuestException e) {
            return Component.empty();
        }
    }

    private static String joined(ConfigurationSection option, String key, String alias) {
        List<String> items = new ArrayList<>(list(option, key));
        items.addAll(list(option, alias));
        return String.join(",", items);
    }

    /** A comma list or a YAML list. */
    private static List<String> list(ConfigurationSection option, String key) {
        if (option.isList(key)) return option.getStringList(key);
        String raw = option.getString(key, option.getString(key.endsWith("s") ? key.substring(0, key.length() - 1) : key, ""));
        List<String> items = new ArrayList<>();
        for (String item : raw.split(",")) if (!item.isBlank()) items.add(item.strip());
        return items;
    }
}
