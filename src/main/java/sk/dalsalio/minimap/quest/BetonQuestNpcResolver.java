/*
 * Converts comma-separated NPC lists from quest definitions into references and then, for a given
 * player, into located NPCs with stable keys. references treats an entry either as a legacy
 * Citizens id (a number with no matching "npcs." entry in the package) or as a BetonQuest NPC
 * identifier whose instruction type the source settings allow. locations asks BetonQuest's NPC
 * manager for the visible instances, or asks Citizens directly for legacy ids. Failures go to the
 * warn callback and produce no entries.
 */
package sk.dalsalio.minimap.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.config.quest.QuestPackage;
import org.betonquest.betonquest.api.identifier.NpcIdentifier;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.quest.npc.Npc;
import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * Calls the public BetonQuestApi NPC graph by default, with Citizens as an explicit opt-in fallback.
 */
public final class BetonQuestNpcResolver {

    public record Reference(NpcIdentifier identifier, Integer legacyId) {}

    public record Located(String key, Location location) {}

    private final BetonQuestApi api;
    private final BiConsumer<String, Throwable> warn;
    /**
     * Holds the default sources until configure replaces them. reloadMappings calls configure
     * before each parse.
     */
    private QuestMarkerMappings.NpcSources settings = QuestMarkerMappings.defaults().npcSources();
    /**
     * Maps each NPC's original object to a synthetic key through weak keys, so entries can drop
     * once that object is collected.
     */
    private final Map<Object, String> identities = new WeakHashMap<>();
    /**
     * This counter is never reset, so a synthetic number is not handed out twice.
     */
    private long nextIdentity;

    public BetonQuestNpcResolver(BetonQuestApi api, BiConsumer<String, Throwable> warn) {
        this.api = api;
        this.warn = warn;
    }

    public void configure(QuestMarkerMappings.NpcSources settings) {
        this.settings = settings;
    }

    public List<Reference> references(QuestPackage pack, String rawNpcList) {
        List<Reference> references = new ArrayList<>();
        for (String raw : rawNpcList.split(",")) {
            String expression = raw.trim();
            if (expression.isEmpty()) continue;
            try {
                // For example, "12" with no "npcs.12" entry is read as a legacy Citizens id. It is
                // kept only when legacy ids are enabled and "citizens" is allowed; otherwise it is
                // dropped without a warning.
                if (expression.matches("[0-9]+") && pack.getConfig().get("npcs." + expression) == null) {
                    if (settings.legacyCitizensIds() && settings.allows("citizens")) {
                        references.add(new Reference(null, Integer.parseInt(expression)));
                    }
                    continue;
                }
                NpcIdentifier identifier = api.identifiers().getFactory(NpcIdentifier.class).parseIdentifier(pack, expression);
                String rawInstruction = identifier.readRawInstruction().trim();
                // The type is the first whitespace-separated word of the instruction, so "citizens
                // 5" gives "citizens".
                String type = rawInstruction.split("\\s+", 2)[0];
                if (!settings.allows(type)) continue;
                // The result is discarded. The call is made so that an unregistered type throws,
                // and the entry is then warned about and skipped.
                api.npcs().registry().getFactory(type);
                references.add(new Reference(identifier, null));
            } catch (Exception | LinkageError e) {
                warn.accept("npc-definition/" + pack.getQuestPath() + ">" + expression, e);
            }
        }
        return List.copyOf(references);
    }

    public List<Located> locations(Reference reference, OnlineProfile profile) {
        try {
            // The settings are checked again at lookup time, since configure may have changed them
            // after the references were built.
            if (reference.legacyId() != null) {
                if (!settings.legacyCitizensIds() || !settings.allows("citizens")
                        || !Bukkit.getPluginManager().isPluginEnabled("Citizens")) return List.of();
                return LegacyCitizens.locate(reference.legacyId());
            }
            NpcIdentifier identifier = reference.identifier();
            // If the identifier is hidden for this profile, the lookup returns nothing.
            if (api.npcs().manager().isHidden(identifier, profile)) return List.of();
            List<Located> result = new ArrayList<>();
            for (Npc<?> npc : api.npcs().manager().getAll(profile, identifier)) {
                if (api.npcs().manager().isHidden(npc, profile.getPlayer())) continue;
                Location location = npc.getLocation().orElse(null);
                if (location == null || location.getWorld() == null) continue;
                Object original = npc.getOriginal();
                if (original == null) continue;
                String key = null;
                // Citizens-backed NPCs get the key "npc/<id>", the same key legacy ids produce, so
                // both paths merge into one target.
                if (Bukkit.getPluginManager().isPluginEnabled("Citizens")) key = LegacyCitizens.key(original);
                // Any other NPC gets "npc/api/1", "npc/api/2" and so on, one number per original
                // object.
                if (key == null) key = identities.computeIfAbsent(original, ignored -> "npc/api/" + (++nextIdentity));
                result.add(new Located(key, location.clone()));
            }
            return List.copyOf(result);
        } catch (Exception | LinkageError e) {
            warn.accept("npc-location/" + String.valueOf(reference.identifier() == null ? reference.legacyId() : reference.identifier().getFull()), e);
            return List.of();
        }
    }

    /** Isolated so Citizens classes are only touched when Citizens is enabled. */
    private static final class LegacyCitizens {
        /**
         * Returns null for anything that is not a Citizens NPC, which lets the caller fall back to
         * a synthetic key.
         */
        static String key(Object original) {
            return original instanceof NPC npc ? "npc/" + npc.getId() : null;
        }

        static List<Located> locate(int id) {
            NPC npc = CitizensAPI.getNPCRegistry().getById(id);
            if (npc == null) return List.of();
            // A spawned NPC reports its live entity position. An unspawned one falls back to its
            // stored location, and without a location or world it yields nothing.
            Location location = npc.isSpawned() ? npc.getEntity().getLocation() : npc.getStoredLocation();
            return location == null || location.getWorld() == null
                    ? List.of() : List.of(new Located("npc/" + id, location.clone()));
        }
    }
}
