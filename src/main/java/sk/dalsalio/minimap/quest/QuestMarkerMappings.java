/*
 * Builds a lookup from quest item IDs to marker states out of the marker-items YAML section, with
 * the bundled defaults filling in each state the user config leaves out. An ID listed under two
 * different states is dropped and remembered as ambiguous, so it never resolves. fromConfig also
 * validates the npc-sources section, and fromLines scans quest lines for the first "item:" entry
 * that resolves. Store rereads the data-folder copy and reparses it only when its bytes change,
 * keeping the last valid mapping on failure.
 */
package sk.dalsalio.minimap.quest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.gps.DalsalioGpsPlugin;

public final class QuestMarkerMappings {
    /** Path of the marker config inside the plugin data folder. */
    public static final String RESOURCE = "configs/quest-markers.yml";

    /**
     * Keys are normalized IDs: lower case, without the "item:" prefix, possibly qualified as
     * "package>id".
     */
    private final Map<String, QuestMarkerState> states;
    /** IDs that map to more than one state. They are ignored rather than
     * selecting the first match. */
    private final Set<String> ambiguous;

    /**
     * Replaced by fromConfig after compiling; the shared defaults() instance keeps this value.
     */
    private NpcSources npcSources = new NpcSources(Set.of("citizens"), true);

    public NpcSources npcSources() { return npcSources; }

    private QuestMarkerMappings(Map<String, QuestMarkerState> states, Set<String> ambiguous) {
        this.states = Map.copyOf(states);
        this.ambiguous = Set.copyOf(ambiguous);
    }

    /**
     * The first call loads and compiles the bundled resource; if that fails, the holder class
     * fails to initialize.
     */
    public static QuestMarkerMappings defaults() { return Defaults.MAPPING; }

    /** Invalid state or item entries are reported and skipped; a malformed
     * section or NPC source setting rejects the whole config. */
    public static QuestMarkerMappings fromConfig(YamlConfiguration config, Consumer<String> problems) {
        // A missing section is allowed and yields the bundled defaults, but a scalar or list in
        // its place is rejected.
        if (config.contains("marker-items") && !config.isConfigurationSection("marker-items")) {
            throw new IllegalArgumentException("marker-items must be a section of state names and item ID lists");
        }
        QuestMarkerMappings mapping = compile(config.getConfigurationSection("marker-items"),
                Defaults.CONFIG.getConfigurationSection("marker-items"), problems);

        if (config.contains("npc-sources") && !config.isConfigurationSection("npc-sources")) {
            throw new IllegalArgumentException("npc-sources must be a section");
        }
        // Falls back to the bundled value when the key is absent, and a lone string counts as a
        // one-element list.
        Object rawProviders = config.get("npc-sources.providers", Defaults.CONFIG.get("npc-sources.providers"));
        List<?> entries = rawProviders instanceof String single ? List.of(single) : rawProviders instanceof List<?> list ? list : null;
        if (entries == null) throw new IllegalArgumentException("npc-sources.providers must be a list of BetonQuest NPC selector names");
        Set<String> providers = new LinkedHashSet<>();
        for (Object entry : entries) {
            // After trimming, only letters, digits, underscores, colons and hyphens pass; for
            // example " BetonQuest:Citizens " is stored as "betonquest:citizens", and duplicates
            // collapse in the set.
            if (!(entry instanceof String value)
                    || !value.trim().matches("[a-zA-Z0-9_:-]+")) {
                throw new IllegalArgumentException("Invalid NPC provider: " + entry);
            }
            providers.add(value.trim().toLowerCase(Locale.ROOT));
        }
        // Must be a real YAML boolean; a quoted "true" is a String and is rejected.
        Object legacy = config.get("npc-sources.legacy-citizens-ids", Defaults.CONFIG.get("npc-sources.legacy-citizens-ids"));
        if (!(legacy instanceof Boolean legacyIds)) {
            throw new IllegalArgumentException("npc-sources.legacy-citizens-ids must be true or false");
        }
        // Marker-item problems were already passed to the consumer by this point, so a later
        // npc-sources error still leaves those warnings behind.
        mapping.npcSources = new NpcSources(providers, legacyIds);
        return mapping;
    }

    private static QuestMarkerMappings compile(ConfigurationSection markerItems, ConfigurationSection defaults,
                                               Consumer<String> problems) {
        Map<String, QuestMarkerState> states = new LinkedHashMap<>();
        Set<String> ambiguous = new HashSet<>();
        Set<String> knownStateNames = new HashSet<>();
        for (QuestMarkerState state : QuestMarkerState.values()) {
            String key = state.name().toLowerCase(Locale.ROOT);
            knownStateNames.add(key);
            // The user value wins whenever the key exists, so an empty list disables a state
            // rather than falling back to its default.
            Object raw = markerItems != null && markerItems.contains(key) ? markerItems.get(key) : defaults == null ? null : defaults.get(key);
            if (raw == null) continue;
            List<?> entries;
            if (raw instanceof String single) entries = List.of(single);
            else if (raw instanceof List<?> list) entries = list;
            else {
                problems.accept("marker-items." + key + " must be an item ID or a list; this state mapping is ignored");
                continue;
            }
            for (Object entry : entries) {
                if (!(entry instanceof String itemId)) {
                    problems.accept("marker-items." + key + " contains a non-text item ID; entry ignored");
                    continue;
                }
                String id = normalize(itemId);
                // Rejects empty IDs, IDs with inner whitespace such as "pkg> key", and IDs ending
                // in '>' that have no bare part.
                if (id.isEmpty() || id.chars().anyMatch(Character::isWhitespace) || id.endsWith(">")) {
                    problems.accept("Invalid item ID in marker-items." + key + ": '" + itemId + "'; entry ignored");
                    continue;
                }
                // Once an ID is ambiguous, later listings are skipped so it cannot be re-added
                // under a third state.
                if (ambiguous.contains(id)) continue;
                // Listing an ID twice under the same state is harmless; under AVAILABLE and then
                // ACTIVE it is removed and reported once.
                QuestMarkerState previous = states.putIfAbsent(id, state);
                if (previous != null && previous != state) {
                    states.remove(id);
                    ambiguous.add(id);
                    problems.accept("Item ID '" + id + "' is assigned to both " + previous.name().toLowerCase(Locale.ROOT)
                            + " and " + key + "; ambiguous ID ignored until corrected");
                }
            }
        }
        // Keys are compared exactly against the lower-case state names, so "Active" is reported as
        // unknown.
        if (markerItems != null) {
            for (String key : markerItems.getKeys(false)) {
                if (!knownStateNames.contains(key)) {
                    problems.accept("Unknown quest marker state '" + key + "'; use " + new TreeSet<>(knownStateNames));
                }
            }
        }
        return new QuestMarkerMappings(states, ambiguous);
    }

    /**
     * Lower-cases before stripping, so "  Item: Pkg>Key " becomes "pkg>key"; only one prefix is
     * removed.
     */
    private static String normalize(String itemId) {
        String id = itemId.trim().toLowerCase(Locale.ROOT);
        return id.startsWith("item:") ? id.substring(5).trim() : id;
    }

    /**
     * Resolves without an owner package, so unqualified IDs are looked up bare.
     */
    public QuestMarkerState fromLines(List<String> lines) {
        return fromLines(lines, null);
    }

    /** Unqualified item IDs are qualified with the owner package when one is
     * given; a qualified ID falls back to its bare part if not mapped. */
    public QuestMarkerState fromLines(List<String> lines, String ownerPackage) {
        for (String line : lines) {
            // Only lines starting with "item:" in any case are considered, and the first line that
            // resolves decides the result.
            if (line == null || !line.trim().regionMatches(true, 0, "item:", 0, 5)) continue;
            String id = normalize(line);
            // For example "item:key" with owner "Main" becomes "main>key"; an ID that already
            // contains '>' is left as written.
            if (id.indexOf('>') < 0 && ownerPackage != null && !ownerPackage.isBlank()) {
                id = normalize(ownerPackage) + ">" + id;
            }
            // Only the qualified form is checked here; an ambiguous bare ID was already removed
            // from states, so the fallback below finds nothing for it.
            if (ambiguous.contains(id)) continue;
            QuestMarkerState state = states.get(id);
            // Falls back to the text after the last '>', so "main>key" and "a>b>key" both retry
            // "key".
            if (state == null && id.lastIndexOf('>') >= 0) {
                state = states.get(id.substring(id.lastIndexOf('>') + 1));
            }
            if (state != null) return state;
        }
        return null;
    }

    public record NpcSources(Set<String> providers, boolean legacyCitizensIds) {
        public NpcSources { providers = Set.copyOf(providers); }

        /**
         * Case-insensitive; "BetonQuest:Citizens" matches either the provider "citizens", after
         * dropping the 11-character "betonquest:" prefix, or "betonquest:citizens" itself.
         */
        public boolean allows(String type) {
            String normalized = type.toLowerCase(Locale.ROOT);
            return providers.contains(normalized)
                    || normalized.startsWith("betonquest:") && providers.contains(normalized.substring(11));
        }
    }

    /** Parses and validates the bundled YAML once. */
    private static final class Defaults {
        /**
         * Holder class initialization loads the resource on first use of defaults() or fromConfig,
         * and only once.
         */
        static final YamlConfiguration CONFIG = read();
        /**
         * No fallback section and a throwing consumer, so any problem in the bundled file aborts
         * initialization.
         */
        static final QuestMarkerMappings MAPPING = QuestMarkerMappings.compile(CONFIG.getConfigurationSection("marker-items"),
                null, problem -> { throw new IllegalStateException("Invalid bundled quest marker mapping: " + problem); });

        private static YamlConfiguration read() {
            // Read from the jar under "modules/gps/", unlike Store, which reads RESOURCE inside
            // the data folder.
            try (InputStream stream = QuestMarkerMappings.class.getClassLoader().getResourceAsStream("modules/gps/" + RESOURCE)) {
                if (stream == null) throw new IOException("Missing quest marker defaults");
                YamlConfiguration out = new YamlConfiguration();
                out.loadFromString(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                return out;
            } catch (IOException | InvalidConfigurationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reparses the file only when its contents have changed. */
    public static final class Store {
        private final DalsalioGpsPlugin plugin;
        private final Path file;
        /**
         * Set before parsing, so a broken file is not reparsed or warned about again until its
         * bytes change.
         */
        private byte[] lastRead;
        /**
         * Remembers the last read-failure message so the same failure is logged only once in a
         * row.
         */
        private String lastIoError;
        /**
         * Starts as the bundled defaults and changes only when a parse and fromConfig both
         * succeed.
         */
        private QuestMarkerMappings current = QuestMarkerMappings.defaults();

        public Store(DalsalioGpsPlugin plugin) {
            this.plugin = plugin;
            this.file = plugin.getDataFolder().toPath().resolve(RESOURCE);
            reloadIfChanged();
        }

        public QuestMarkerMappings reloadIfChanged() {
            try {
                // Copies the bundled file only when missing; false keeps an existing file from
                // being overwritten.
                if (!Files.exists(file)) plugin.saveResource(RESOURCE, false);
                byte[] bytes = Files.readAllBytes(file);
                // Clearing this on a successful read means a later recurrence of the same failure
                // is logged again.
                lastIoError = null;
                if (Arrays.equals(lastRead, bytes)) return current;
                lastRead = bytes;
                YamlConfiguration config = new YamlConfiguration();
                // Strips a leading byte-order mark before the YAML parser sees the text.
                config.loadFromString(new String(bytes, StandardCharsets.UTF_8).replaceFirst("^\uFEFF", ""));
                current = QuestMarkerMappings.fromConfig(config, problem -> plugin.getLogger().warning("Quest marker config: " + problem));
            } catch (InvalidConfigurationException | IllegalArgumentException e) {
                plugin.getLogger().warning("Cannot read " + RESOURCE + "; keeping the last valid marker mapping: " + e.getMessage());
            } catch (IOException | IllegalStateException e) {
                String message = e.getMessage();
                if (!Objects.equals(lastIoError, message)) {
                    plugin.getLogger().warning("Cannot read " + RESOURCE
                            + "; keeping the last valid marker mapping: " + message);
                }
                lastIoError = message;
            }
            return current;
        }
    }
}
