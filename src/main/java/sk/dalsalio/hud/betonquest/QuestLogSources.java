/*
 * Builds the quest log's source definitions from configuration and evaluates them for one player
 * to produce HUD stages. reload gathers definitions from the global "quest-log.quests" section
 * and, per quest package, from "dalsalio_quest_log", "cancel" and conditioned "journal_main_page"
 * sections, then orders them explicit, cancel, main. Journal entries referenced by explicit and
 * cancel definitions are collected into the claimed set. read walks the ordered definitions for a
 * profile, resolving journals, objectives, compass, stage, title and objective text through a
 * chain of overrides and fallbacks. Each definition that passes its checks becomes a Stage.
 */
package sk.dalsalio.hud.betonquest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.compass.QuestCompass;
import org.betonquest.betonquest.api.config.quest.QuestPackage;
import org.betonquest.betonquest.api.identifier.ActionIdentifier;
import org.betonquest.betonquest.api.identifier.CompassIdentifier;
import org.betonquest.betonquest.api.identifier.ConditionIdentifier;
import org.betonquest.betonquest.api.identifier.JournalEntryIdentifier;
import org.betonquest.betonquest.api.identifier.ObjectiveIdentifier;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.objective.Objective;
import org.betonquest.betonquest.api.text.Text;
import org.betonquest.betonquest.feature.journal.Pointer;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.hud.DalsalioHUD;

final class QuestLogSources {

    private final DalsalioHUD hud;
    private final BetonQuestApi api;
    private final HudQuestLog log;
    /**
     * Ordered by kind after reload; read relies on explicit entries coming first so their coverage
     * can suppress later cancel and main entries.
     */
    private final List<Definition> definitions = new ArrayList<>();
    /**
     * Full journal entry ids referenced by explicit and cancel definitions; main definitions
     * bypass add and claim nothing.
     */
    private final Set<String> claimed = new HashSet<>();

    QuestLogSources(DalsalioHUD hud, BetonQuestApi api, HudQuestLog log) {
        this.hud = hud;
        this.api = api;
        this.log = log;
    }

    /**
     * Rebuilds both collections from scratch, so it must run before read to pick up configuration
     * or package changes.
     */
    void reload() {
        definitions.clear();
        claimed.clear();
        ConfigurationSection explicit = hud.cfg().getConfigurationSection("quest-log.quests");
        if (explicit != null) {
            for (String key : explicit.getKeys(false)) {
                ConfigurationSection section = explicit.getConfigurationSection(key);
                if (section != null) {
                    // The key doubles as id and source; the package comes from the section's
                    // "package" entry, looked up by quest path.
                    add(new Definition(key, api.packages().getPackages().get(section.getString("package", "")), section, "explicit", key));
                }
            }
        }
        for (QuestPackage pack : api.packages().getPackages().values()) {
            ConfigurationSection local = pack.getConfig().getConfigurationSection("dalsalio_quest_log");
            if (local != null) {
                for (String key : local.getKeys(false)) {
                    ConfigurationSection section = local.getConfigurationSection(key);
                    if (section != null) {
                        // Package-local ids are prefixed with the quest path and '>' so equal keys
                        // in different packages stay distinct.
                        add(new Definition(pack.getQuestPath() + ">" + key, pack, section, "explicit", key));
                    }
                }
            }
            if (hud.cfg().getBoolean("quest-log.discover-cancelers", true)) {
                ConfigurationSection cancel = pack.getConfig().getConfigurationSection("cancel");
                if (cancel != null) {
                    for (String key : cancel.getKeys(false)) {
                        ConfigurationSection section = cancel.getConfigurationSection(key);
                        if (section != null) {
                            // Cancel sections are copied and enriched with journal entries reached
                            // through their actions and objectives before being registered.
                            add(new Definition(pack.getQuestPath() + ">cancel:" + key, pack, enrich(pack, section), "cancel", key));
                        }
                    }
                }
            }
            if (hud.cfg().getBoolean("quest-log.discover-structured-main-page", true)) {
                ConfigurationSection main = pack.getConfig().getConfigurationSection("journal_main_page");
                if (main != null) {
                    for (String key : main.getKeys(false)) {
                        ConfigurationSection section = main.getConfigurationSection(key);
                        // Only main-page entries that list conditions become definitions;
                        // unconditioned pages are ignored.
                        if (section != null && !list(section, "conditions").isEmpty()) {
                            definitions.add(new Definition(pack.getQuestPath() + ">main:" + key, pack, section, "main", key));
                        }
                    }
                }
            }
        }
        // List.sort is stable, so within each kind the discovery order above is kept.
        definitions.sort(Comparator.comparingInt(definition -> definition.kind().equals("explicit") ? 0 : definition.kind().equals("cancel") ? 1 : 2));
    }

    /**
     * Copies every value of the source into a detached configuration, then replaces its "journal"
     * list with the original entries plus any found by following actions, keeping first-seen order
     * and dropping duplicates.
     */
    private ConfigurationSection enrich(QuestPackage pack, ConfigurationSection source) {
        YamlConfiguration virtual = new YamlConfiguration();
        source.getValues(true).forEach(virtual::set);
        Set<String> journals = new LinkedHashSet<>(list(source, "journal"));
        // Shared across all action and objective walks for this section, so an action reached
        // twice is inspected once and the size cap applies to the whole section.
        Set<String> visited = new HashSet<>();
        for (String action : list(source, "actions")) {
            collectJournals(pack, action, journals, visited);
        }
        // Also follow the actions attached to the listed objectives to find journal entries.
        for (String objectiveArgument : list(source, "objectives")) {
            try {
                var objectiveIdentifier = api.identifiers().getFactory(ObjectiveIdentifier.class).parseIdentifier(pack, objectiveArgument);
                String raw = objectiveIdentifier.getPackage().getConfig().getString("objectives." + objectiveIdentifier.get(), "");
                // Finds the first whitespace-separated "actions:" token in the objective
                // instruction; for "... actions:a,b" the group is "a,b".
                Matcher matcher = Pattern.compile("(?:^|\\s)actions:([^\\s]+)").matcher(raw);
                if (matcher.find()) {
                    for (String action : matcher.group(1).split(",")) {
                        collectJournals(objectiveIdentifier.getPackage(), action, journals, visited);
                    }
                }
            } catch (Exception exception) {
                // A bad objective reference is logged and skipped; the remaining objectives are
                // still followed.
                log.warn("objective-source:" + objectiveArgument, exception);
            }
        }
        virtual.set("journal", new ArrayList<>(journals));
        return virtual;
    }

    /**
     * Resolves one action relative to pack and records journal entries it changes, recursing into
     * folder actions.
     */
    private void collectJournals(QuestPackage pack, String argument, Set<String> journals, Set<String> visited) {
        // Stops once 128 distinct actions have been seen, bounding deep or wide folder trees.
        if (visited.size() >= 128) {
            return;
        }
        try {
            var actionIdentifier = api.identifiers().getFactory(ActionIdentifier.class).parseIdentifier(pack, argument);
            // A repeated full id returns early, which also stops folders that include each other
            // from looping.
            if (!visited.add(actionIdentifier.getFull())) {
                return;
            }
            String[] parts = actionIdentifier.getPackage().getConfig().getString("actions." + actionIdentifier.get(), "").strip().split("\\s+");
            // For "journal add intro" the third token is resolved against the action's own package
            // and its full id stored.
            if (parts.length >= 3 && parts[0].equalsIgnoreCase("journal") && Set.of("add", "delete", "remove").contains(parts[1].toLowerCase(Locale.ROOT))) {
                var entry = api.identifiers().getFactory(JournalEntryIdentifier.class).parseIdentifier(actionIdentifier.getPackage(), parts[2]);
                journals.add(entry.getFull());
            } else if (parts.length >= 2 && parts[0].equalsIgnoreCase("folder")) {
                // Each comma-separated member of a folder is resolved relative to the folder's
                // package, not the caller's.
                for (String nested : parts[1].split(",")) {
                    collectJournals(actionIdentifier.getPackage(), nested, journals, visited);
                }
            }
        } catch (Exception exception) {
            log.warn("action-source:" + argument, exception);
        }
    }

    private void add(Definition definition) {
        definitions.add(definition);
        // Cancel sections keep entries under "journal" and other kinds under "journals"; read uses
        // the same split.
        for (String journal : list(definition.section(), definition.kind().equals("cancel") ? "journal" : "journals")) {
            try {
                // An unparsable entry is logged and skipped without removing the definition added
                // above.
                claimed.add(api.identifiers().getFactory(JournalEntryIdentifier.class).parseIdentifier(definition.pack(), journal).getFull());
            } catch (Exception exception) {
                log.warn("source:" + definition.key(), exception);
            }
        }
    }

    Set<String> claimed() {
        // Returns the live set, so its contents change on the next reload.
        return claimed;
    }

    /**
     * Accepts either a YAML list or one comma-separated string; "a, b,,c" yields [a, b, c] and a
     * missing or blank value yields an empty list.
     */
    static List<String> list(ConfigurationSection section, String key) {
        if (section.isList(key)) {
            return section.getStringList(key);
        }
        String value = section.getString(key, "");
        return value.isBlank() ? List.of() : Arrays.stream(value.split(",")).map(String::strip).filter(part -> !part.isEmpty()).toList();
    }

    /**
     * All listed conditions must pass, checked in order with the first failure stopping; an empty
     * list passes. Parse errors propagate to the caller.
     */
    private boolean conditions(QuestPackage base, ConfigurationSection section, Profile profile) throws Exception {
        for (String argument : list(section, "conditions")) {
            var identifier = api.identifiers().getFactory(ConditionIdentifier.class).parseIdentifier(base, argument);
            if (!api.conditions().manager().test(profile, identifier)) {
                return false;
            }
        }
        return true;
    }

    private String inline(QuestPackage pack, String argument, Profile profile) throws Exception {
        // Treats the argument as an instruction, reads it as a component for the profile, then
        // reduces it to cleaned plain text.
        Component component = api.instructions().createForArgument(pack, argument).component().get().getValue(profile);
        return HudQuestLog.clean(PlainTextComponentSerializer.plainText().serialize(component));
    }

    private String ref(QuestPackage pack, String identifier, Profile profile) throws Exception {
        // Splits at the last '>', so "main>title" renders key "title" in package "main"; without
        // '>' the key is rendered in the given package.
        int separator = identifier.lastIndexOf('>');
        QuestPackage target = separator < 0 ? pack : api.packages().getPackages().get(identifier.substring(0, separator));
        if (target == null) {
            throw new IllegalArgumentException("Missing text package: " + identifier);
        }
        return log.render(target, separator < 0 ? identifier : identifier.substring(separator + 1), profile);
    }

    private String sectionText(Definition definition, ConfigurationSection parent, String key, Profile profile) throws Exception {
        // Null, not empty text, signals an absent key so callers can fall back to other sources.
        if (!parent.contains(key)) {
            return null;
        }
        Object raw = parent.get(key);
        if (raw instanceof String text) {
            return inline(definition.pack(), text, profile);
        }
        YamlConfiguration virtual = new YamlConfiguration();
        // Non-string values, including nested sections flattened to their direct values, are
        // wrapped under "text" so they can be read as a translation section.
        virtual.set("text", raw instanceof ConfigurationSection nested ? nested.getValues(false) : raw);
        var instruction = api.instructions().createSection(definition.pack(), virtual);
        Text text = instruction.read().value("text").translationSection().get().getValue(profile);
        return HudQuestLog.clean(PlainTextComponentSerializer.plainText().serialize(text.asComponent(profile)));
    }

    /**
     * Each definition is evaluated independently; failures are logged per definition and the rest
     * still produce stages.
     */
    List<HudQuestLog.Stage> read(Profile profile, Map<String, Pointer> pointers) {
        List<HudQuestLog.Stage> result = new ArrayList<>();
        Map<String, Objective> objectives = new HashMap<>();
        // Keyed by full objective id so the resolved ids below can be matched directly.
        for (Objective objective : api.objectives().manager().getForProfile(profile)) {
            objectives.put(objective.getObjectiveID().getFull(), objective);
        }
        Set<String> observedObjectives = new HashSet<>();
        Set<String> observedJournals = new HashSet<>();
        Set<String> observedMainPages = new HashSet<>();
        for (Definition definition : definitions) {
            try {
                ConfigurationSection section = definition.section();
                // Disabled or failing definitions produce nothing; conditions are checked before
                // any other lookups.
                if (!section.getBoolean("enabled", true) || !conditions(definition.pack(), section, profile)) {
                    continue;
                }
                List<String> journals = new ArrayList<>();
                for (String item : list(section, definition.kind().equals("cancel") ? "journal" : "journals")) {
                    journals.add(api.identifiers().getFactory(JournalEntryIdentifier.class).parseIdentifier(definition.pack(), item).getFull());
                }
                List<String> objectiveIds = new ArrayList<>();
                for (String item : list(section, "objectives")) {
                    objectiveIds.add(api.identifiers().getFactory(ObjectiveIdentifier.class).parseIdentifier(definition.pack(), item).getFull());
                }
                // Picks the most recently set pointer among the definition's journals: entries at
                // timestamps 100 and 250 select the one at 250.
                Pointer pointer = journals.stream()
                        .map(pointers::get)
                        .filter(Objects::nonNull)
                        .max(Comparator.comparingLong(Pointer::timestamp))
                        .orElse(null);
                List<Objective> active = objectiveIds.stream()
                        .map(objectives::get)
                        .filter(Objects::nonNull)
                        .toList();
                String compassArgument = section.getString("compass", "");
                QuestCompass compass = null;
                if (!compassArgument.isEmpty()) {
                    var identifier = api.identifiers().getFactory(CompassIdentifier.class).parseIdentifier(definition.pack(), compassArgument);
                    compassArgument = identifier.getFull();
                    // A compass that does not exist for this profile hides the whole definition.
                    compass = api.compasses().forProfile(profile).get(identifier);
                    if (compass == null) {
                        continue;
                    }
                }
                // Listed conditions count as progress because they already passed above; otherwise
                // a pointer, active objective or compass is needed.
                boolean inProgress = !list(section, "conditions").isEmpty() || pointer != null || !active.isEmpty() || compass != null;
                if (!inProgress) {
                    continue;
                }
                // Skip a canceler whose objectives or journals are already covered by an earlier entry.
                if (definition.kind().equals("cancel")
                        && ((!objectiveIds.isEmpty() && observedObjectives.containsAll(objectiveIds))
                        || (!journals.isEmpty() && observedJournals.containsAll(journals)))) {
                    continue;
                }

                // Default body text comes from the latest journal entry, later replaced by
                // main-page or menu-item text when configured.
                String journalText = pointer == null ? "" : log.render(pointer.pointer().getPackage(), "journal." + pointer.pointer().get(), profile);
                if (definition.kind().equals("main")) {
                    // Built in the same package-path form recorded at the end of the loop, so a
                    // main-page shown by an earlier explicit entry is not repeated as a discovered
                    // main entry.
                    String mainKey = definition.pack().getQuestPath() + ">" + definition.source();
                    if (observedMainPages.contains(mainKey)) {
                        continue;
                    }
                    journalText = log.render(definition.pack(), "journal_main_page." + definition.source() + ".text", profile);
                }
                // A referenced main page overrides the journal text; a missing page or failing
                // page conditions hides the definition.
                if (section.contains("main-page")) {
                    String mainArgument = section.getString("main-page");
                    int separator = mainArgument.lastIndexOf('>');
                    QuestPackage mainPack = separator < 0 ? definition.pack() : api.packages().getPackages().get(mainArgument.substring(0, separator));
                    String mainKey = separator < 0 ? mainArgument : mainArgument.substring(separator + 1);
                    ConfigurationSection mainSection = mainPack.getConfig().getConfigurationSection("journal_main_page." + mainKey);
                    if (mainSection == null || !conditions(mainPack, mainSection, profile)) {
                        continue;
                    }
                    journalText = log.render(mainPack, "journal_main_page." + mainKey + ".text", profile);
                }
                // Use a menu item's text while its conditions hold.
                if (section.contains("menu-item")) {
                    String menuArgument = section.getString("menu-item");
                    int separator = menuArgument.lastIndexOf('>');
                    QuestPackage menuPack = separator < 0 ? definition.pack() : api.packages().getPackages().get(menuArgument.substring(0, separator));
                    String menuKey = separator < 0 ? menuArgument : menuArgument.substring(separator + 1);
                    ConfigurationSection menuSection = menuPack.getConfig().getConfigurationSection("menu_items." + menuKey);
                    if (menuSection == null || !conditions(menuPack, menuSection, profile)) {
                        continue;
                    }
                    Object menuRaw = menuSection.get("text");
                    // A list-valued menu text is joined with newlines and rendered inline; other
                    // forms go through the log's renderer.
                    journalText = menuRaw instanceof java.util.List<?> values
                            ? inline(menuPack, String.join("\n", values.stream().map(Object::toString).toList()), profile)
                            : log.render(menuPack, "menu_items." + menuKey + ".text", profile);
                }
                // Cancel definitions take their title from the cancel entry's name; others use an
                // optional "title" value.
                String title = definition.kind().equals("cancel")
                        ? log.render(definition.pack(), "cancel." + definition.source() + ".name", profile)
                        : sectionText(definition, section, "title", profile);
                ConfigurationSection selectedStage = null;
                ConfigurationSection stages = section.getConfigurationSection("stages");
                if (stages != null) {
                    // The first stage in key order whose conditions pass is chosen; a stage
                    // without conditions always passes and catches the rest.
                    for (String stageKey : stages.getKeys(false)) {
                        ConfigurationSection candidate = stages.getConfigurationSection(stageKey);
                        if (candidate != null && conditions(definition.pack(), candidate, profile)) {
                            selectedStage = candidate;
                            break;
                        }
                    }
                }
                String objectiveText = selectedStage == null ? null : sectionText(definition, selectedStage, "objective", profile);
                // An objective-ref replaces text found at the same level, stage first, falling
                // back to the definition only when the stage yields null.
                if (selectedStage != null && selectedStage.contains("objective-ref")) {
                    objectiveText = ref(definition.pack(), selectedStage.getString("objective-ref"), profile);
                }
                if (objectiveText == null) {
                    objectiveText = sectionText(definition, section, "objective", profile);
                    if (section.contains("objective-ref")) {
                        objectiveText = ref(definition.pack(), section.getString("objective-ref"), profile);
                    }
                }
                // Title precedence: title-ref over title, then a non-blank stage title or stage
                // title-ref over both.
                if (section.contains("title-ref")) {
                    title = ref(definition.pack(), section.getString("title-ref"), profile);
                }
                if (selectedStage != null) {
                    String stageTitle = sectionText(definition, selectedStage, "title", profile);
                    if (selectedStage.contains("title-ref")) {
                        stageTitle = ref(definition.pack(), selectedStage.getString("title-ref"), profile);
                    }
                    if (stageTitle != null && !stageTitle.isBlank()) {
                        title = stageTitle;
                    }
                }
                // Fallbacks in order: a title parsed from the journal text, its first non-blank
                // line, then the compass name.
                if (title == null) {
                    title = HudQuestLog.title(journalText);
                }
                if (title == null && !journalText.isBlank()) {
                    title = journalText.lines().filter(line -> !line.isBlank()).findFirst().orElse(null);
                }
                if (title == null && compass != null) {
                    title = HudQuestLog.clean(PlainTextComponentSerializer.plainText().serialize(compass.name().asComponent(profile)));
                }
                if (title == null) {
                    // Without any title the definition is logged and skipped rather than shown
                    // untitled.
                    log.warn("title:" + definition.key(), new IllegalArgumentException("Add a player-facing title or title-ref"));
                    continue;
                }
                if (objectiveText == null && !journalText.isBlank()) {
                    // When the journal text has a parsable title its objective part is used;
                    // otherwise the lines after the first are joined with spaces.
                    objectiveText = HudQuestLog.title(journalText) != null
                            ? HudQuestLog.objective(journalText)
                            : journalText.lines().skip(1).reduce((left, right) -> left + " " + right).orElse("");
                }
                // Further fallbacks: text derived from active objectives, "Reach" plus the title
                // for compass quests, then a generic line.
                if (objectiveText == null || objectiveText.isBlank()) {
                    objectiveText = describe(active, profile);
                }
                if ((objectiveText == null || objectiveText.isBlank()) && compass != null) {
                    objectiveText = "Reach " + title;
                }
                if (objectiveText == null || objectiveText.isBlank()) {
                    objectiveText = "Continue this quest";
                }
                // Without a journal pointer the stage is stamped with the current time.
                long timestamp = pointer == null ? System.currentTimeMillis() : pointer.timestamp();
                HudQuestLog.Stage stage = new HudQuestLog.Stage(definition.key(), title, objectiveText, timestamp,
                        section.getString("gps-quest", definition.key()), List.copyOf(objectiveIds), List.copyOf(journals), compassArgument);
                result.add(stage);
                // Coverage is recorded only after a stage is added, so later cancelers compare
                // against entries actually shown.
                observedObjectives.addAll(objectiveIds);
                observedJournals.addAll(journals);
                if (section.contains("main-page")) {
                    String mainArgument = section.getString("main-page");
                    // Stored with its package path so it matches keys built for main definitions.
                    observedMainPages.add(mainArgument.contains(">") ? mainArgument : definition.pack().getQuestPath() + ">" + mainArgument);
                }
            } catch (Exception exception) {
                // Any failure, such as an unparsable id or missing package, skips only this
                // definition.
                log.warn("source:" + definition.key(), exception);
            }
        }
        return result;
    }

    /**
     * Produces one phrase per recognised objective, joined with "; "; unrecognised types add
     * nothing, so the result may be empty.
     */
    private String describe(List<Objective> objectives, Profile profile) throws Exception {
        List<String> parts = new ArrayList<>();
        for (Objective active : objectives) {
            // A configured text keyed by the objective's full id takes priority over derived text.
            String configuredText = hud.cfg().getString("quest-log.objective-texts." + active.getObjectiveID().getFull());
            if (configuredText != null) {
                parts.add(inline(active.getPackage(), configuredText, profile));
                continue;
            }
            String argument = active.getPackage().getConfig().getString("objectives." + active.getObjectiveID().get(), "");
            Instruction instruction = api.instructions().create(active.getPackage(), argument);
            String type = instruction.current().toLowerCase(Locale.ROOT);
            if (type.equals("location")) {
                Location location = instruction.location().get().getValue(profile);
                // Coordinates are shown as block positions of the resolved location.
                parts.add("Reach " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ());
            } else if (Set.of("mobkill", "mmobkill").contains(type)) {
                String target = instruction.string().get().getValue(profile).replace('_', ' ');
                String verb = "Defeat";
                String progress = "";
                try {
                    // The "left" property adds a remaining count, giving "Defeat zombie (3 left)";
                    // a failed lookup leaves the phrase without it.
                    progress = " (" + active.getService().getProperties().getProperty("left", profile) + " left)";
                } catch (QuestException ignored) {
                    // Progress is best-effort; the objective text remains useful.
                }
                parts.add(verb + " " + target + progress);
            } else if (Set.of("block", "craft", "smelt", "fish", "breed", "tame", "pickup", "consume").contains(type)) {
                String[] split = active.getPackage().getConfig().getString("objectives." + active.getObjectiveID().get(), "").split("\\s+");
                // The second token, minus a "minecraft:" prefix and with underscores as spaces,
                // names the target; "block minecraft:oak_log -4" gives "oak log".
                String target = split.length > 1 ? split[1].replace("minecraft:", "").replace('_', ' ') : "items";
                String verb = switch (type) {
                    // A third token starting with '-' means Mine, otherwise Place; other types use
                    // a fixed verb or the capitalised type name, as "craft" to "Craft".
                    case "block" -> split.length > 2 && split[2].startsWith("-") ? "Mine" : "Place";
                    case "smelt" -> "Cook";
                    case "fish" -> "Catch";
                    default -> Character.toUpperCase(type.charAt(0)) + type.substring(1);
                };
                String progress = "";
                try {
                    progress = " (" + active.getService().getProperties().getProperty("left", profile) + " left)";
                } catch (QuestException ignored) {
                    // Progress is best-effort; the objective text remains useful.
                }
                parts.add(verb + " " + target + progress);
            }
        }
        return String.join("; ", parts);
    }

    /**
     * Kind is one of "explicit", "cancel" or "main"; source is the entry's key within its own
     * section, used to render cancel names and main-page text.
     */
    record Definition(String key, QuestPackage pack, ConfigurationSection section, String kind, String source) {}
}
