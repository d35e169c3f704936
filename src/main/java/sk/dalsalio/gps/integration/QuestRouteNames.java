/*
 * Derives a display name for a route from BetonQuest quest text, falling back to the given name
 * when auto-naming is off, BetonQuest is not enabled, nothing is found or any error occurs. A name
 * comes either from an explicit name-ref pointing at a text path in a package, or by scanning the
 * route's betonquest conditions for a journal condition and extracting the title line from that
 * journal entry's rendered text. Rendered texts are cached by package path and cleared after each
 * BetonQuest reload.
 */
package sk.dalsalio.gps.integration;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.config.quest.QuestPackage;
import org.betonquest.betonquest.api.identifier.ConditionIdentifier;
import org.betonquest.betonquest.api.identifier.JournalEntryIdentifier;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.reload.ReloadPhase;
import org.betonquest.betonquest.api.text.Text;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class QuestRouteNames {

    /**
     * Created lazily, only after BetonQuest is confirmed enabled, and then reused for later calls.
     */
    private Bridge bridge;

    public String name(Player player, ConfigurationSection configuration, String fallback) {
        if (!configuration.getBoolean("auto-name", true)
                || !Bukkit.getPluginManager().isPluginEnabled("BetonQuest")) return fallback;
        try {
            if (bridge == null) bridge = new Bridge();
            String name = bridge.name(player, configuration);
            // A null or blank result also falls back.
            return name == null || name.isBlank() ? fallback : name;
        } catch (Exception | LinkageError exception) {
            return fallback;
        }
    }

    private static final class Bridge {
        private final BetonQuestApi api = BetonQuest.getInstance().getBetonQuestApi();
        private final Map<String, Text> texts = new HashMap<>();
        /**
         * Matches, case-insensitively, a line such as "Quest name: Lost Sword" or "Daily Quest
         * name:" with the title on the next line; group 1 is the rest of that line, for example
         * "Lost Sword".
         */
        private static final Pattern TITLE = Pattern.compile(
                "(?im)(?:Daily\\s+)?Quest\\s+name\\s*:[ \\t]*(?:\\R[ \\t]*)?([^\\r\\n]+)");

        Bridge() {
            // Clears the text cache after each BetonQuest reload, so changed quest texts are
            // rendered again.
            this.api.reloader().register(ReloadPhase.POST, this.texts::clear);
        }

        String name(Player player, ConfigurationSection route) throws QuestException {
            OnlineProfile profile = this.api.profiles().getProfile(player);
            String reference = route.getString("name-ref", "").trim();
            if (!reference.isEmpty()) {
                // The format is "package>path", split at the last '>': "main>quests.mine.title"
                // gives package "main" and path "quests.mine.title"; separator < 1 rejects a
                // missing '>' or an empty package.
                int separator = reference.lastIndexOf('>');
                if (separator < 1) return null;
                QuestPackage pack = this.api.packages().getPackages().get(reference.substring(0, separator));
                if (pack == null) return null;
                return render(pack, reference.substring(separator + 1), profile);
            }
            for (String conditionString : route.getStringList("conditions")) {
                // Only betonquest-prefixed entries that are not negated are considered.
                if (!conditionString.startsWith("betonquest:")
                        || conditionString.startsWith("betonquest:!")) continue;
                ConditionIdentifier condition = this.api.identifiers()
                        .getFactory(ConditionIdentifier.class)
                        .parseIdentifier(null, conditionString.substring("betonquest:".length()));
                if (condition.isInverted()) continue;
                String value = condition.getPackage().getConfig()
                        .getString("conditions." + condition.get(), "").trim();
                String[] parts = value.split("\\s+");
                // The condition's instruction must start with "journal" and name an entry, for
                // example "journal mine_started", which gives parts[1] = "mine_started".
                if (parts.length < 2 || !parts[0].equalsIgnoreCase("journal")) continue;
                JournalEntryIdentifier entry = this.api.identifiers()
                        .getFactory(JournalEntryIdentifier.class)
                        .parseIdentifier(condition.getPackage(), parts[1]);
                String text = render(entry.getPackage(), "journal." + entry.get(), profile);
                Matcher matcher = TITLE.matcher(text);
                // The first condition whose journal text holds a title wins.
                if (matcher.find()) return matcher.group(1).strip();
            }
            return null;
        }

        String render(QuestPackage pack, String path, Profile profile) throws QuestException {
            // For example "main>journal.mine_started"; the cache key does not include the player.
            String key = pack.getQuestPath() + ">" + path;
            Text text = this.texts.get(key);
            if (text == null) {
                text = this.api.instructions()
                        .createSection(pack, pack.getConfig())
                        .read()
                        .value(path.split("\\."))
                        .translationSection()
                        .get()
                        .getValue(profile);
                this.texts.put(key, text);
            }
            // The cached Text is shared by all players, but each call turns it into a component
            // with the current profile.
            return PlainTextComponentSerializer.plainText().serialize(text.asComponent(profile));
        }
    }
}
