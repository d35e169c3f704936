/*
 * Locates quest destinations and NPC quest hints for a player from BetonQuest configuration.
 * reload() scans every quest package once. It records which objectives and journal entries count
 * as quest markers, which conversations are bound to NPCs, and which journal and objective signals
 * each conversation's actions can emit. target() and hints() then evaluate a profile against that
 * index, testing conditions live through a condition cache and a hand-in cache that begin()
 * clears. Neither cache is keyed by profile, so without a begin() call between profiles, earlier
 * results are reused.
 */
package sk.dalsalio.hud.betonquest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.compass.QuestCompass;
import org.betonquest.betonquest.api.config.quest.QuestPackage;
import org.betonquest.betonquest.api.identifier.ActionIdentifier;
import org.betonquest.betonquest.api.identifier.CompassIdentifier;
import org.betonquest.betonquest.api.identifier.ConditionIdentifier;
import org.betonquest.betonquest.api.identifier.ConversationIdentifier;
import org.betonquest.betonquest.api.identifier.JournalEntryIdentifier;
import org.betonquest.betonquest.api.identifier.ObjectiveIdentifier;
import org.betonquest.betonquest.api.profile.Profile;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.minimap.quest.BetonQuestNpcResolver;
import sk.dalsalio.minimap.quest.QuestMarkerMappings;

final class QuestDestinations {
    private final BetonQuestApi api;
    private final HudQuestLog log;
    private final DalsalioHUD hud;
    private final BetonQuestNpcResolver npcs;
    /**
     * Conversations that have both a config section and at least one resolved NPC reference;
     * target and hints iterate them in scan order.
     */
    private final List<Conversation> conversations = new ArrayList<>();
    /**
     * Memo from an action's full id to the signals it emits, including through folders; filled by
     * effects and kept until reload.
     */
    private final Map<String, Set<Signal>> actionSignals = new HashMap<>();
    /**
     * Objectives named in cancel sections, and journal entries that a cancel action touches or
     * whose text yields a title; hints count a signal as quest progress only when its reference is
     * in one of these sets.
     */
    private final Set<String> questObjectives = new HashSet<>(), questJournals = new HashSet<>();
    /**
     * Union of the signals from every option's actions in a conversation, ignoring conditions;
     * used as a cheap prefilter before the condition-aware walks.
     */
    private final Map<String, Set<Signal>> conversationSignals = new HashMap<>();
    /**
     * Condition outcomes keyed by package path, '>' and the raw condition text, with no profile in
     * the key.
     */
    private final Map<String, Boolean> conditionResults = new HashMap<>();
    /**
     * Condition-aware hand-in signals per conversation key, from walking every allowed starting
     * option.
     */
    private final Map<String, Set<Signal>> handInResults = new HashMap<>();

    QuestDestinations(BetonQuestApi api, HudQuestLog log, DalsalioHUD hud) {
        // Warnings from the NPC resolver go to the quest log.
        this.api = api; this.log = log; this.hud = hud; npcs = new BetonQuestNpcResolver(api, log::warn);
    }

    void reload() {
        // Clearing first lets reload run repeatedly without stale entries; effects returns
        // memoized signals, so actionSignals must be empty before the scan, and begin drops cached
        // condition and hand-in results.
        conversations.clear(); actionSignals.clear(); conversationSignals.clear(); questObjectives.clear(); questJournals.clear(); begin();
        // NPC sources come from the GPS marker mappings when the GPS component exists, otherwise
        // from the defaults.
        npcs.configure((hud.gps() == null ? QuestMarkerMappings.defaults() : hud.gps().questMarkerMappings()).npcSources());
        for (QuestPackage qp : api.packages().getPackages().values()) {
            var cancel = qp.getConfig().getConfigurationSection("cancel");
            if (cancel != null) for (String key : cancel.getKeys(false)) {
                var section = cancel.getConfigurationSection(key); if (section == null) continue;
                // Each cancel objective is stored by its full identifier so it compares equal to
                // signal references; an unparsable entry is logged and skipped.
                for (String value : QuestLogSources.list(section, "objectives")) try { questObjectives.add(api.identifiers().getFactory(ObjectiveIdentifier.class).parseIdentifier(qp, value).getFull()); } catch (Exception e) { log.warn("quest-objective:" + value, e);}
                // Only journal signals from cancel actions mark a journal as quest-related;
                // objective starts found here are ignored.
                for (String value : QuestLogSources.list(section, "actions")) for (Signal signal : effects(qp, value, new HashSet<>())) if (signal.kind().startsWith("journal-")) questJournals.add(signal.reference());
            }
            var journal = qp.getConfig().getConfigurationSection("journal");
            // An entry, or the values of a sectioned entry, counts when its cleaned text yields a
            // non-null title; it is stored as package path, '>' and the entry key.
            if (journal != null) for (String key : journal.getKeys(false)) { var value = journal.get(key); if (HudQuestLog.title(HudQuestLog.clean(value instanceof org.bukkit.configuration.ConfigurationSection s ? s.getValues(false).toString() : Objects.toString(value, "")))!=null) questJournals.add(qp.getQuestPath()+">"+key); }
            var section = qp.getConfig().getConfigurationSection("npc_conversations"); if (section == null) continue;
            for (String source : section.getKeys(false)) for (String conversationValue : QuestLogSources.list(section, source)) try {
                ConversationIdentifier identifier = api.identifiers().getFactory(ConversationIdentifier.class).parseIdentifier(qp, conversationValue);
                // The section is read from the package the identifier resolves to, which may
                // differ from the package holding npc_conversations.
                var conversation = identifier.getPackage().getConfig().getConfigurationSection("conversations." + identifier.get()); if (conversation == null) continue;
                // Sources without a resolvable NPC are dropped, so every kept conversation has
                // somewhere to be shown.
                var targets = npcs.references(qp, source); if (targets.isEmpty()) continue;
                conversations.add(new Conversation(identifier.getPackage(), identifier.getFull(), conversation, targets));
                Set<Signal> signals = new HashSet<>();
                // Actions from every NPC and player option are collected, whatever their
                // conditions or reachability.
                for (String root : List.of("NPC_options", "player_options")) { var options = conversation.getConfigurationSection(root); if (options != null) for (String option : options.getKeys(false)) { var optionSection = options.getConfigurationSection(option); if (optionSection != null) for (String action : QuestLogSources.list(optionSection, "actions")) signals.addAll(effects(identifier.getPackage(), action, new HashSet<>())); } }
                conversationSignals.put(identifier.getFull(), Set.copyOf(signals));
            } catch (Exception e) { log.warn("conversation-source:" + qp.getQuestPath() + ">" + conversationValue, e); }
        }
    }

    // Collects journal/objective signals of an action, following folder actions; "active" guards against cycles.
    private Set<Signal> effects(QuestPackage qp, String value, Set<String> active) {
        // Once more than 128 actions have been visited in this traversal, an empty set is
        // returned.
        Set<Signal> result = new LinkedHashSet<>(); if (active.size() > 128) return result;
        try {
            ActionIdentifier action = api.identifiers().getFactory(ActionIdentifier.class).parseIdentifier(qp, value);
            // A memo hit returns the stored immutable set, so callers only read what effects
            // returns.
            Set<Signal> cached = actionSignals.get(action.getFull()); if (cached != null) return cached;
            // An action already seen in this traversal yields an empty set, which breaks folder
            // cycles: with folder A naming B and B naming A, the walk stops when A recurs.
            if (!active.add(action.getFull())) return result;
            // A missing instruction becomes a single empty word, which matches none of the
            // branches below.
            String[] words = action.getPackage().getConfig().getString("actions." + action.get(), "").strip().split("\\s+");
            // journal add, delete or remove with an entry becomes a journal-<verb> signal; the
            // verb is compared case-sensitively, the keyword is not.
            if (words.length >= 3 && words[0].equalsIgnoreCase("journal") && Set.of("add", "delete", "remove").contains(words[1])) {
                JournalEntryIdentifier journal = api.identifiers().getFactory(JournalEntryIdentifier.class).parseIdentifier(action.getPackage(), words[2]);
                result.add(new Signal("journal-" + words[1], journal.getFull()));
            }
            // For example, objective start a,b yields one objective-start signal for a and one for
            // b.
            if (words.length >= 3 && words[0].equalsIgnoreCase("objective") && words[1].equalsIgnoreCase("start")) for (String item : words[2].split(",")) result.add(new Signal("objective-start", api.identifiers().getFactory(ObjectiveIdentifier.class).parseIdentifier(action.getPackage(), item).getFull()));
            // Folder members are resolved in the folder action's own package and share the active
            // set, so cycle and depth guards span the whole tree.
            if (words.length >= 2 && words[0].equalsIgnoreCase("folder")) for (String item : words[1].split(",")) result.addAll(effects(action.getPackage(), item, active));
            // Reached only when nothing threw; on failure the partial result is returned without
            // being memoized.
            actionSignals.put(action.getFull(), Set.copyOf(result));
        } catch (Exception e) { log.warn("quest-action:" + value, e); }
        return result;
    }

    /**
     * Conditions are combined with AND in listed order and stop at the first false; each outcome
     * is memoized, so an option met repeatedly during walks is tested once.
     */
    private boolean allowed(QuestPackage qp, org.bukkit.configuration.ConfigurationSection section, Profile profile) throws Exception { for (String condition : QuestLogSources.list(section, "conditions")) { String key = qp.getQuestPath() + ">" + condition; Boolean value = conditionResults.get(key); if (value == null) { value = api.conditions().manager().test(profile, api.identifiers().getFactory(ConditionIdentifier.class).parseIdentifier(qp, condition)); conditionResults.put(key, value); } if (!value) return false; } return true; }
    // Clears the per-evaluation condition and hand-in caches.
    void begin() { conditionResults.clear(); handInResults.clear(); }

    /**
     * Like the start of a conversation, only the first starting option whose conditions pass is
     * walked, then the loop stops.
     */
    private Set<Signal> reachable(Conversation conversation, Profile profile) throws Exception {
        Set<Signal> result = new LinkedHashSet<>(); for (String first : QuestLogSources.list(conversation.section(), "first")) { var option = conversation.section().getConfigurationSection("NPC_options." + first); if (option != null && allowed(conversation.pack(), option, profile)) { walk(conversation, first, true, profile, new HashSet<>(), result); break; } } return result;
    }

    /**
     * Unlike reachable, walks every allowed starting option into one set and memoizes it per
     * conversation until begin.
     */
    private Set<Signal> handIns(Conversation conversation, Profile profile) throws Exception {
        Set<Signal> cached = handInResults.get(conversation.key()); if (cached != null) return cached;
        Set<Signal> result = new LinkedHashSet<>();
        for (String first : QuestLogSources.list(conversation.section(), "first")) { var option = conversation.section().getConfigurationSection("NPC_options." + first); if (option != null && allowed(conversation.pack(), option, profile)) walk(conversation, first, true, profile, new HashSet<>(), result); }
        Set<Signal> frozen = Set.copyOf(result); handInResults.put(conversation.key(), frozen); return frozen;
    }

    /**
     * True for a journal delete or remove signal whose entry is still in the given set.
     */
    private boolean removesJournal(Signal signal, Set<String> remaining) { return (signal.kind().equals("journal-delete") || signal.kind().equals("journal-remove")) && remaining.contains(signal.reference()); }

    // Follows conversation pointers, alternating NPC and player options, while conditions allow.
    private void walk(Conversation conversation, String id, boolean npc, Profile profile, Set<String> visited, Set<Signal> result) throws Exception {
        // Visited keys carry the side, so NPC option x and player option x are distinct; the walk
        // stops at 96 visited options, and an option failing its conditions ends that branch
        // before its actions or pointers are read.
        if (visited.size() >= 96 || !visited.add(npc + ":" + id)) return; var option = conversation.section().getConfigurationSection((npc ? "NPC_options." : "player_options.") + id); if (option == null || !allowed(conversation.pack(), option, profile)) return;
        for (String action : QuestLogSources.list(option, "actions")) result.addAll(effects(conversation.pack(), action, new HashSet<>()));
        // Pointers switch side: NPC options lead to player options and back.
        for (String pointer : QuestLogSources.list(option, "pointers")) walk(conversation, pointer, !npc, profile, visited, result);
    }

    Location target(HudQuestLog.Stage stage, Profile profile, Set<String> objectives, Set<String> journals) {
        // A compass assigned to the stage wins when the profile has it; errors are logged and the
        // search falls through to objectives.
        if (!stage.compass().isEmpty()) try { var identifier = api.identifiers().getFactory(CompassIdentifier.class).parseIdentifier(null, stage.compass()); QuestCompass compass = api.compasses().forProfile(profile).get(identifier); if (compass != null) return compass.location().getValue(profile); } catch (Exception e) { log.warn("quest-compass:" + stage.compass(), e);}
        boolean sourceExists = false;
        // Only stage objectives the player currently has are considered, in stage order; the first
        // one that yields a location decides.
        for (String raw : stage.objectives()) if (objectives.contains(raw)) { sourceExists = true; try {
            var identifier = api.identifiers().getFactory(ObjectiveIdentifier.class).parseIdentifier(null, raw); String[] words = identifier.getPackage().getConfig().getString("objectives." + identifier.get(), "").strip().split("\\s+"); String type = words[0].toLowerCase(Locale.ROOT);
            // For location, chestput and chesttake the second word is taken, e.g. 'location
            // 100;64;200;world 5' gives '100;64;200;world'.
            String location = Set.of("location", "chestput", "chesttake").contains(type) && words.length > 1 ? words[1] : null;
            // A loc: or hookLocation: word overrides that, and the last such word wins.
            for (String word : words) if (word.startsWith("loc:") || word.startsWith("hookLocation:")) location = word.substring(word.indexOf(':') + 1);
            // The text is parsed as a location argument in the objective's package and evaluated
            // for the profile.
            if (location != null) return api.instructions().createForArgument(identifier.getPackage(), location).location().get().getValue(profile);
            // NPC objectives return the first location found for the first matching NPC reference;
            // offline profiles skip this step.
            if (Set.of("npcinteract", "npckill").contains(type) && words.length > 1 && profile.getOnlineProfile().isPresent()) for (var npc : npcs.references(identifier.getPackage(), words[1])) for (var found : npcs.locations(npc, profile.getOnlineProfile().get())) return found.location();
        } catch (Exception e) { log.warn("quest-destination:" + raw, e);} }
        // When a stage objective is active, no journal fallback is tried, even if no location was
        // found.
        if (sourceExists) return null;
        // remaining is the stage's journal entries that the player still has.
        Set<String> remaining = new HashSet<>(stage.journals()); remaining.retainAll(journals);
        if (profile.getOnlineProfile().isEmpty() || remaining.isEmpty()) return null;
        // A conversation qualifies only when both its static signals and its condition-aware
        // hand-ins remove a remaining journal; the static check runs first, so handIns walks only
        // conversations that could match.
        for (Conversation conversation : conversations) try { if (conversationSignals.getOrDefault(conversation.key(), Set.of()).stream().noneMatch(signal -> removesJournal(signal, remaining)) || handIns(conversation, profile).stream().noneMatch(signal -> removesJournal(signal, remaining))) continue; for (var npc : conversation.npcs()) for (var found : npcs.locations(npc, profile.getOnlineProfile().get())) return found.location(); }
        catch (Exception e) { log.warn("return-destination:" + conversation.key(), e);} return null;
    }

    List<Hint> hints(Profile profile, Set<String> objectives, Set<String> journals) {
        // NPC locations need an online profile, so offline players get no hints.
        if (profile.getOnlineProfile().isEmpty()) return List.of(); List<Hint> result = new ArrayList<>();
        for (Conversation conversation : conversations) try {
            Set<Signal> reachableSignals = reachable(conversation, profile); Set<Signal> handInSignals = conversationSignals.getOrDefault(conversation.key(), Set.of());
            // Complete: a quest journal the player holds is removed by some action in the
            // conversation and by a branch allowed right now.
            boolean complete = handInSignals.stream().anyMatch(signal -> questJournals.contains(signal.reference()) && removesJournal(signal, journals)) && handIns(conversation, profile).stream().anyMatch(signal -> questJournals.contains(signal.reference()) && removesJournal(signal, journals));
            // Available: the first allowed branch starts a quest objective the player lacks or
            // adds a quest journal not yet held; && binds before ||, so each kind has its own
            // tests.
            boolean available = reachableSignals.stream().anyMatch(signal -> signal.kind().equals("objective-start") && questObjectives.contains(signal.reference()) && !objectives.contains(signal.reference()) || signal.kind().equals("journal-add") && questJournals.contains(signal.reference()) && !journals.contains(signal.reference()));
            // Active uses the condition-free signals: the conversation starts an objective or adds
            // a journal the player already has.
            boolean active = handInSignals.stream().anyMatch(signal -> signal.kind().equals("objective-start") && questObjectives.contains(signal.reference()) && objectives.contains(signal.reference()) || signal.kind().equals("journal-add") && questJournals.contains(signal.reference()) && journals.contains(signal.reference()));
            if (!complete && !available && !active) continue;
            // The conversation name is the key after its last '>', so key p>c renders
            // conversations.c.quester from the conversation's package.
            String quester = log.render(conversation.pack(), "conversations." + conversation.key().substring(conversation.key().lastIndexOf('>') + 1) + ".quester", profile);
            // One hint per NPC location found; the active flag fills the record's last field.
            for (var npc : conversation.npcs()) for (var found : npcs.locations(npc, profile.getOnlineProfile().get())) result.add(new Hint(found.key(), found.location(), quester, available, complete, active));
        } catch (Exception e) { log.warn("quest-hint:" + conversation.key(), e);} return List.copyOf(result);
    }

    /**
     * pack is the package the conversation identifier resolved to, and key is its full identifier,
     * used for the cache lookups.
     */
    private record Conversation(QuestPackage pack, String key, org.bukkit.configuration.ConfigurationSection section, List<BetonQuestNpcResolver.Reference> npcs) {}
    /**
     * kind is journal-add, journal-delete, journal-remove or objective-start; reference is a full
     * identifier.
     */
    record Signal(String kind, String reference) {}
    record Hint(String key, Location location, String title, boolean available, boolean complete, boolean incomplete) {}
}
