/*
 * Finds a display name for a Citizens NPC, as seen by one player, from the BetonQuest
 * conversations mapped to that NPC. The outer class checks that both plugins are enabled and
 * creates Bridge lazily, so their classes are only touched once a lookup is made. Any linkage or
 * runtime failure turns into null. Bridge builds an index from each package's npc_conversations
 * section, gathers the NPC's candidate conversations and returns the first non-blank quester name.
 * Results are cached per player for one second, and a BetonQuest reload drops both the index and
 * the cache.
 */
package sk.dalsalio.hud.party;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.config.quest.QuestPackage;
import org.betonquest.betonquest.api.identifier.ConversationIdentifier;
import org.betonquest.betonquest.api.identifier.NpcIdentifier;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.reload.ReloadPhase;
import org.betonquest.betonquest.compatibility.npc.citizens.CitizensAdapter;
import org.betonquest.betonquest.kernel.processor.feature.ConversationProcessor;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/** Bridges a Citizens NPC to its BetonQuest conversation's quester name. */
public final class QuestNpcNames {
    /**
     * Created on the first lookup. If construction throws, the field stays null and the next call
     * tries again.
     */
    private Bridge bridge;

    public String name(Player viewer, LivingEntity entity) {
        // Returns null for a null viewer or when either plugin is not enabled.
        if (viewer == null || !Bukkit.getPluginManager().isPluginEnabled("BetonQuest")
                || !Bukkit.getPluginManager().isPluginEnabled("Citizens")) return null;
        try {
            if (bridge == null) bridge = new Bridge();
            return bridge.name(viewer, entity);
        } catch (LinkageError | RuntimeException ignored) { return null; }
    }

    private static final class Bridge {
        private final BetonQuestApi api = BetonQuest.getInstance().getBetonQuestApi();
        /**
         * Maps each NPC identifier to its conversations in package and key order. Null means the
         * index is rebuilt on the next lookup.
         */
        private Map<NpcIdentifier, List<ConversationIdentifier>> index;
        /**
         * Holds one cache entry per player in insertion order, which the eviction in name relies
         * on.
         */
        private final Map<UUID, Cached> names = new LinkedHashMap<>();
        /**
         * npc is the Citizens NPC UUID the name belongs to, and until is the expiry in epoch
         * milliseconds. name may be null when no conversation gave a name.
         */
        private record Cached(UUID npc, long until, String name) {}

        Bridge() {
            // After every reload the index and the cache are cleared, so changed mappings and
            // quester names are picked up on the next lookup.
            api.reloader().register(ReloadPhase.POST, () -> {
                index = null;
                names.clear();
            });
        }

        void index() {
            index = new LinkedHashMap<>();
            // Packages are visited in sorted key order and NPC keys are sorted within each
            // package, which gives each conversation list a stable order.
            for (QuestPackage pack : new TreeMap<>(api.packages().getPackages()).values()) {
                ConfigurationSection section = pack.getConfig().getConfigurationSection("npc_conversations");
                if (section == null) continue;
                for (String npcKey : new TreeSet<>(section.getKeys(false))) {
                    try {
                        String conversationKey = section.getString(npcKey);
                        // Missing or blank conversation values are skipped. An NPC or conversation
                        // id that fails to parse skips only that entry.
                        if (conversationKey == null || conversationKey.isBlank()) continue;
                        NpcIdentifier npc = api.identifiers().getFactory(NpcIdentifier.class).parseIdentifier(pack, npcKey);
                        ConversationIdentifier conversation = api.identifiers()
                                .getFactory(ConversationIdentifier.class).parseIdentifier(pack, conversationKey);
                        // Several keys can parse to the same NPC identifier, so their
                        // conversations collect in one list.
                        index.computeIfAbsent(npc, ignored -> new ArrayList<>()).add(conversation);
                    } catch (QuestException ignored) { /* entries that fail to parse are skipped */ }
                }
            }
        }

        String name(Player player, LivingEntity entity) {
            // Entities that are not Citizens NPCs return null before the cache is read.
            NPC npc = CitizensAPI.getNPCRegistry().getNPC(entity);
            if (npc == null) return null;
            long now = System.currentTimeMillis();
            Cached cached = names.get(player.getUniqueId());
            // A cache hit needs the same NPC and an unexpired entry. Looking at a different NPC
            // replaces the player's single entry.
            if (cached != null && cached.npc().equals(npc.getUniqueId()) && cached.until() > now)
                return cached.name();
            if (index == null) index();
            String best = null;
            // A runtime failure while resolving returns null without caching, so the next call
            // retries.
            try {
                OnlineProfile profile = api.profiles().getProfile(player);
                CitizensAdapter adapter = new CitizensAdapter(npc);
                // Collect conversations mapped to any identifier of this NPC.
                var ids = api.npcs().registry().getIdentifier(adapter, profile);
                var processor = (ConversationProcessor) api.conversations();
                Set<ConversationIdentifier> candidates = new LinkedHashSet<>();
                // The active conversation goes first; the rest keep configured order.
                for (Map.Entry<NpcIdentifier, List<ConversationIdentifier>>
                        mapping : index.entrySet()) {
                    // Every mapping is scanned, because the NPC can resolve to several
                    // identifiers. The set drops conversations that appear more than once.
                    if (ids.contains(mapping.getKey())) candidates.addAll(mapping.getValue());
                }
                Optional<ConversationIdentifier> active = api.conversations().getActive(profile);
                // The active conversation is moved to the front only if it is among this NPC's
                // candidates.
                if (active.isPresent() && candidates.remove(active.get())) {
                    Set<ConversationIdentifier> ordered = new LinkedHashSet<>();
                    ordered.add(active.get());
                    ordered.addAll(candidates);
                    candidates = ordered;
                }
                for (ConversationIdentifier conversation : candidates) {
                    try {
                        Component quester = processor.getData(conversation).getPublicData().quester()
                                .asComponent(profile);
                        String value = PlainTextComponentSerializer.plainText().serialize(quester);
                        // The first conversation whose quester serializes to non-blank plain text
                        // wins. If none does, best stays null.
                        if (!value.isBlank()) {
                            best = value;
                            break;
                        }
                    } catch (QuestException ignored) { /* this conversation lacks a resolvable quester name */ }
                }
            } catch (RuntimeException ignored) { return null; }
            // At 256 entries, a new player evicts the oldest inserted entry. An existing player
            // just replaces its own entry and keeps its position.
            if (names.size() >= 256 && !names.containsKey(player.getUniqueId()))
                names.remove(names.keySet().iterator().next());
            // Null results are cached too, so an NPC without a name is not recomputed for one
            // second.
            names.put(player.getUniqueId(), new Cached(npc.getUniqueId(), now + 1_000, best));
            return best;
        }
    }
}
