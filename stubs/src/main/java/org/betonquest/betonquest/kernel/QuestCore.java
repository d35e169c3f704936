// Stand-in for BetonQuest (its core: packages, registries, managers, player data), written from DalsalioHUD's calls.
package org.betonquest.betonquest.kernel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.bukkit.event.PlayerJournalAddEvent;
import org.betonquest.betonquest.api.bukkit.event.PlayerJournalDeleteEvent;
import org.betonquest.betonquest.api.bukkit.event.PlayerTagAddEvent;
import org.betonquest.betonquest.api.bukkit.event.PlayerTagRemoveEvent;
import org.betonquest.betonquest.api.compass.QuestCompass;
import org.betonquest.betonquest.api.config.quest.QuestPackage;
import org.betonquest.betonquest.api.config.quest.QuestPackageManager;
import org.betonquest.betonquest.api.config.section.multi.MultiConfiguration;
import org.betonquest.betonquest.api.data.Persistence;
import org.betonquest.betonquest.api.identifier.ActionIdentifier;
import org.betonquest.betonquest.api.identifier.CompassIdentifier;
import org.betonquest.betonquest.api.identifier.ConditionIdentifier;
import org.betonquest.betonquest.api.identifier.Identifier;
import org.betonquest.betonquest.api.identifier.IdentifierFactory;
import org.betonquest.betonquest.api.identifier.JournalEntryIdentifier;
import org.betonquest.betonquest.api.identifier.NpcIdentifier;
import org.betonquest.betonquest.api.identifier.ObjectiveIdentifier;
import org.betonquest.betonquest.api.instruction.Argument;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.instruction.chain.ArgumentChain;
import org.betonquest.betonquest.api.instruction.section.SectionInstruction;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.profile.ProfileProvider;
import org.betonquest.betonquest.api.quest.action.PlayerAction;
import org.betonquest.betonquest.api.quest.action.PlayerActionFactory;
import org.betonquest.betonquest.api.quest.condition.PlayerCondition;
import org.betonquest.betonquest.api.quest.condition.PlayerConditionFactory;
import org.betonquest.betonquest.api.quest.npc.Npc;
import org.betonquest.betonquest.api.quest.npc.NpcFactory;
import org.betonquest.betonquest.api.quest.objective.Objective;
import org.betonquest.betonquest.api.quest.objective.ObjectiveFactory;
import org.betonquest.betonquest.api.reload.ReloadPhase;
import org.betonquest.betonquest.api.reload.Reloader;
import org.betonquest.betonquest.api.service.ServiceFeature;
import org.betonquest.betonquest.api.service.action.ActionManager;
import org.betonquest.betonquest.api.service.action.ActionRegistry;
import org.betonquest.betonquest.api.service.compass.CompassManager;
import org.betonquest.betonquest.api.service.condition.ConditionManager;
import org.betonquest.betonquest.api.service.condition.ConditionRegistry;
import org.betonquest.betonquest.api.service.identifier.Identifiers;
import org.betonquest.betonquest.api.service.instruction.Instructions;
import org.betonquest.betonquest.api.service.npc.NpcManager;
import org.betonquest.betonquest.api.service.npc.NpcRegistry;
import org.betonquest.betonquest.api.service.objective.ObjectiveManager;
import org.betonquest.betonquest.api.service.objective.ObjectiveRegistry;
import org.betonquest.betonquest.api.text.Text;
import org.betonquest.betonquest.database.PlayerData;
import org.betonquest.betonquest.feature.journal.Pointer;
import org.betonquest.betonquest.kernel.processor.feature.ConversationProcessor;
import org.betonquest.betonquest.kernel.registry.feature.ConversationIORegistry;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * The BetonQuest API over quest packages read from plugins/BetonQuest/QuestPackages: every folder holding a
 * package.yml is a package ("a/b" is named "a-b"), all *.yml files below it are merged into its configuration.
 * Actions, conditions and objectives are parsed through the registered types when first used.
 */
public final class QuestCore implements BetonQuestApi, Identifiers, Instructions, QuestPackageManager, ProfileProvider,
        Reloader, Persistence, CompassManager, ActionManager, ConditionManager, ObjectiveManager, NpcManager, NpcRegistry {
    private final BetonQuest plugin;
    private final Map<String, QuestPackage> packages = new TreeMap<>();
    private final Map<String, PlayerActionFactory> actionTypes = new TreeMap<>();
    private final Map<String, PlayerConditionFactory> conditionTypes = new TreeMap<>();
    private final Map<String, ObjectiveFactory> objectiveTypes = new TreeMap<>();
    private final Map<String, NpcFactory> npcTypes = new TreeMap<>();
    private final Map<Identifier, PlayerAction> actions = new LinkedHashMap<>();
    private final Map<Identifier, PlayerCondition> conditions = new LinkedHashMap<>();
    private final Map<String, QuestObjectiveService> objectives = new LinkedHashMap<>();
    private final Map<UUID, PlayerData> data = new LinkedHashMap<>();
    private final List<Runnable> postReload = new ArrayList<>();
    private final ConversationIORegistry ioRegistry = new ConversationIORegistry();
    private final ConversationProcessor conversations = new ConversationProcessor();

    public QuestCore(BetonQuest plugin) {
        this.plugin = plugin;
        loadPackages();
    }

    public ConversationIORegistry ioRegistry() {
        return ioRegistry;
    }

    public BetonQuest plugin() {
        return plugin;
    }

    void warn(String message) {
        plugin.getLogger().warning(message);
    }

    // packages

    private void loadPackages() {
        packages.clear();
        Path root = plugin.getDataFolder().toPath().resolve("QuestPackages");
        try (Stream<Path> files = Files.walk(root)) {
            for (Path yml : files.filter(path -> path.getFileName().toString().equals("package.yml")).sorted().toList()) {
                Path folder = yml.getParent();
                String name = root.relativize(folder).toString().replace(File.separatorChar, '-');
                Config config = new Config();
                try (Stream<Path> parts = Files.walk(folder)) {
                    for (Path part : parts.filter(path -> path.toString().endsWith(".yml")).sorted().toList()) {
                        if (!owner(root, part).equals(folder)) continue;
                        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(part.toFile());
                        for (String key : yaml.getKeys(true)) {
                            if (!yaml.isConfigurationSection(key)) config.set(key, yaml.get(key));
                        }
                    }
                }
                packages.put(name, new Package(name, config));
            }
        } catch (IOException e) {
            if (Files.isDirectory(root)) warn("Cannot read quest packages: " + e.getMessage());
        }
        plugin.getLogger().info("Loaded " + packages.size() + " quest package(s): " + String.join(", ", packages.keySet()));
    }

    private static Path owner(Path root, Path file) {
        Path folder = file.getParent();
        while (!folder.equals(root) && !Files.exists(folder.resolve("package.yml"))) folder = folder.getParent();
        return folder;
    }

    @Override
    public Map<String, QuestPackage> getPackages() {
        return packages;
    }

    /** Reloads the packages and everything parsed from them, then runs the POST reload hooks. */
    public void reload() {
        loadPackages();
        actions.clear();
        conditions.clear();
        objectives.values().forEach(service -> service.objective.close());
        objectives.clear();
        for (PlayerData holder : List.copyOf(data.values())) resume(holder);
        List.copyOf(postReload).forEach(Runnable::run);
    }

    @Override
    public void register(ReloadPhase phase, Runnable callback) {
        // The phase is ignored here: every callback runs after the reload, whatever phase it was
        // registered for, while BetonQuest runs each callback at its own phase.
        postReload.add(callback);
    }

    // profiles and player data

    @Override
    public OnlineProfile getProfile(Player player) {
        return new QuestProfile(player.getUniqueId());
    }

    @Override
    public PlayerData of(Profile profile) {
        return data(profile);
    }

    /** The profile's player data, read from its file on first use (its objectives resume). */
    public PlayerData data(Profile profile) {
        PlayerData holder = data.get(profile.getProfileUUID());
        if (holder != null) return holder;
        // This stub stores each profile's data in players/<uuid>.yml under the plugin folder, not
        // in BetonQuest's database.
        File file = new File(plugin.getDataFolder(), "players/" + profile.getProfileUUID() + ".yml");
        holder = new PlayerData(new QuestProfile(profile.getPlayerUUID()), file);
        data.put(profile.getProfileUUID(), holder);
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file);
        holder.getTags().addAll(saved.getStringList("tags"));
        ConfigurationSection journal = saved.getConfigurationSection("journal");
        for (String key : journal == null ? Set.<String>of() : journal.getKeys(false)) {
            try {
                holder.getEntries().add(new Pointer(getFactory(JournalEntryIdentifier.class).parseIdentifier(null,
                        key.replace('/', '.')), journal.getLong(key)));
            } catch (QuestException e) {
                warn("Dropping journal entry " + key + ": " + e.getMessage());
            }
        }
        ConfigurationSection saves = saved.getConfigurationSection("objectives");
        for (String key : saves == null ? Set.<String>of() : saves.getKeys(false)) {
            holder.getObjectives().put(key.replace('/', '.'), saves.getString(key, ""));
        }
        resume(holder);
        return holder;
    }

    private void resume(PlayerData holder) {
        for (Map.Entry<String, String> saved : List.copyOf(holder.getObjectives().entrySet())) {
            try {
                service(getFactory(ObjectiveIdentifier.class).parseIdentifier(null, saved.getKey()))
                        .resume(holder.getProfile(), saved.getValue());
            } catch (QuestException e) {
                warn("Cannot resume objective " + saved.getKey() + " of " + holder.getProfile() + ": " + e.getMessage());
            }
        }
    }

    /** The player left: its data is saved and forgotten, its objectives stop tracking it. */
    public void unload(Profile profile) {
        PlayerData holder = data.remove(profile.getProfileUUID());
        if (holder != null) holder.save();
        objectives.values().forEach(service -> service.getData().remove(profile));
    }

    public void addTag(Profile profile, String tag) {
        if (data(profile).getTags().add(tag)) {
            data(profile).save();
            Bukkit.getPluginManager().callEvent(new PlayerTagAddEvent(profile, false));
        }
    }

    public void removeTag(Profile profile, String tag) {
        if (data(profile).getTags().remove(tag)) {
            data(profile).save();
            Bukkit.getPluginManager().callEvent(new PlayerTagRemoveEvent(profile, false));
        }
    }

    public void addJournal(Profile profile, JournalEntryIdentifier entry) {
        removeJournal(profile, entry, false);
        data(profile).getEntries().add(new Pointer(entry, System.currentTimeMillis()));
        data(profile).save();
        Bukkit.getPluginManager().callEvent(new PlayerJournalAddEvent(profile, false));
    }

    public void removeJournal(Profile profile, JournalEntryIdentifier entry, boolean event) {
        if (data(profile).getEntries().removeIf(pointer -> pointer.pointer().getFull().equals(entry.getFull())) && event) {
            data(profile).save();
            Bukkit.getPluginManager().callEvent(new PlayerJournalDeleteEvent(profile, false));
        }
    }

    /** A tag of the package, "package.tag" unless it already names its package. */
    public static String tag(QuestPackage pack, String tag) {
        return tag.contains(".") || pack == null ? tag : pack.getQuestPath() + "." + tag;
    }

    // identifiers, instructions, texts

    @Override
    public <T extends Identifier> IdentifierFactory<T> getFactory(Class<T> type) {
        return (source, input) -> type.cast(QuestId.parse(this, type, source, input));
    }

    @Override
    public Instruction create(QuestPackage pack, String instruction) {
        return new QuestInstruction(pack, QuestInstruction.split(instruction), 0);
    }

    @Override
    public Instruction createForArgument(QuestPackage pack, String argument) {
        return new QuestInstruction(pack, List.of(argument), -1);
    }

    @Override
    public SectionInstruction createSection(QuestPackage pack, ConfigurationSection section) {
        return () -> path -> () -> new ArgumentChain<Text>() {
            @Override
            public Argument<Text> get() throws QuestException {
                Text text = text(section.get(String.join(".", path)));
                if (text == null) throw new QuestException("No text at " + String.join(".", path));
                return profile -> text;
            }

            @Override
            public Argument<Text> get(String key, Text defaultValue) {
                Text text = text(section.get(String.join(".", path)));
                return profile -> text == null ? defaultValue : text;
            }
        };
    }

    /** A text: a string, or a section of translations (the configured "language", else the first). */
    public Text text(Object value) {
        String raw = value instanceof ConfigurationSection translations
                ? translations.getString(plugin.getConfig().getString("language", "en"),
                translations.getKeys(false).stream().map(translations::getString).findFirst().orElse(null))
                : value == null ? null : value.toString();
        return raw == null ? null : profile -> QuestInstruction.component(raw);
    }

    List<ConditionIdentifier> ids(QuestPackage pack, String list) throws QuestException {
        List<ConditionIdentifier> ids = new ArrayList<>();
        for (String item : list.split(",")) {
            if (!item.isBlank()) ids.add(getFactory(ConditionIdentifier.class).parseIdentifier(pack, item.strip()));
        }
        return ids;
    }

    // actions

    public void registerAction(String name, PlayerActionFactory factory) {
        actionTypes.put(name, factory);
        plugin.getLogger().info("Registered action type '" + name + "'");
    }

    @Override
    public boolean run(Profile profile, ActionIdentifier action) {
        try {
            QuestInstruction instruction = instruction("actions", action);
            if (!testAll(profile, ids(action.getPackage(), instruction.option("conditions").orElse("")))) return false;
            // This stub parses an action from its instruction on first run and caches it until the
            // next reload, and conditions and objectives below work the same way, so a broken
            // instruction only shows up when it is used; BetonQuest parses every package's
            // actions, conditions and objectives when loading.
            PlayerAction parsed = actions.get(action);
            if (parsed == null) {
                PlayerActionFactory factory = actionTypes.get(instruction.current());
                if (factory == null) throw new QuestException("Unknown action type '" + instruction.current() + "'");
                actions.put(action, parsed = factory.parsePlayer(instruction));
            }
            parsed.execute(profile);
            return true;
        } catch (QuestException | RuntimeException e) {
            warn("Error running action " + action.getFull() + " for " + profile + ": " + e.getMessage());
            return false;
        }
    }

    /** Runs a comma list of actions of the package. */
    public void runAll(Profile profile, QuestPackage pack, String list) {
        for (String item : list.split(",")) {
            if (item.isBlank()) continue;
            try {
                run(profile, getFactory(ActionIdentifier.class).parseIdentifier(pack, item.strip()));
            } catch (QuestException e) {
                warn("Error running action " + item + ": " + e.getMessage());
            }
        }
    }

    private QuestInstruction instruction(String section, Identifier id) throws QuestException {
        String raw = id.getPackage().getConfig().getString(section + "." + id.get());
        if (raw == null || raw.isBlank()) throw new QuestException("No instruction for " + id.getFull());
        return (QuestInstruction) create(id.getPackage(), raw);
    }

    // conditions

    public void registerCondition(String name, PlayerConditionFactory factory) {
        conditionTypes.put(name, factory);
        plugin.getLogger().info("Registered condition type '" + name + "'");
    }

    @Override
    public boolean test(Profile profile, ConditionIdentifier condition) {
        try {
            QuestId plain = (QuestId) getFactory(ConditionIdentifier.class).parseIdentifier(null, condition.getFull());
            PlayerCondition parsed = conditions.get(plain);
            if (parsed == null) {
                QuestInstruction instruction = instruction("conditions", plain);
                PlayerConditionFactory factory = conditionTypes.get(instruction.current());
                if (factory == null) throw new QuestException("Unknown condition type '" + instruction.current() + "'");
                conditions.put(plain, parsed = factory.parsePlayer(instruction));
            }
            return parsed.check(profile) != condition.isInverted();
        } catch (QuestException | RuntimeException e) {
            warn("Error testing condition " + condition.getFull() + " for " + profile + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean testAll(Profile profile, Collection<ConditionIdentifier> conditions) {
        return conditions.stream().allMatch(condition -> test(profile, condition));
    }

    // objectives

    public void registerObjective(String name, ObjectiveFactory factory) {
        objectiveTypes.put(name, factory);
        plugin.getLogger().info("Registered objective type '" + name + "'");
    }

    @Override
    public Objective getObjective(ObjectiveIdentifier objective) throws QuestException {
        return service(objective).objective;
    }

    QuestObjectiveService service(ObjectiveIdentifier id) throws QuestException {
        QuestObjectiveService service = objectives.get(id.getFull());
        if (service != null) return service;
        QuestInstruction instruction = instruction("objectives", id);
        ObjectiveFactory factory = objectiveTypes.get(instruction.current());
        if (factory == null) throw new QuestException("Unknown objective type '" + instruction.current() + "'");
        service = new QuestObjectiveService(this, id, (QuestInstruction) create(id.getPackage(),
                id.getPackage().getConfig().getString("objectives." + id.get())));
        service.objective = factory.parseInstruction(instruction, service);
        objectives.put(id.getFull(), service);
        for (PlayerData holder : data.values()) {
            String saved = holder.getObjectives().get(id.getFull());
            if (saved != null) service.resume(holder.getProfile(), saved);
        }
        return service;
    }

    public void startObjective(Profile profile, ObjectiveIdentifier id) throws QuestException {
        QuestObjectiveService service = service(id);
        if (!service.containsProfile(profile)) service.start(profile);
    }

    public boolean completeObjective(Profile profile, ObjectiveIdentifier id, boolean runActions) throws QuestException {
        QuestObjectiveService service = service(id);
        if (!service.containsProfile(profile)) return false;
        if (runActions) service.complete(profile);
        else service.delete(profile);
        return true;
    }

    @Override
    public List<Objective> getForProfile(Profile profile) {
        data(profile);
        return objectives.values().stream().filter(service -> service.containsProfile(profile))
                .map(service -> service.objective).toList();
    }

    // compasses: a compass of a package shows for profiles holding the tag "<package>.compass-<name>"

    @Override
    public Map<CompassIdentifier, QuestCompass> forProfile(Profile profile) {
        Map<CompassIdentifier, QuestCompass> result = new LinkedHashMap<>();
        for (QuestPackage pack : packages.values()) {
            ConfigurationSection section = pack.getConfig().getConfigurationSection("compasses");
            for (String key : section == null ? Set.<String>of() : section.getKeys(false)) {
                if (!data(profile).getTags().contains(pack.getQuestPath() + ".compass-" + key)) continue;
                try {
                    Location location = QuestInstruction.location(section.getString(key + ".location", ""));
                    Text name = text(section.get(key + ".name"));
                    result.put(getFactory(CompassIdentifier.class).parseIdentifier(pack, key),
                            new QuestCompass(name == null ? p -> QuestInstruction.component(key) : name, p -> location));
                } catch (QuestException e) {
                    warn("Compass " + pack.getQuestPath() + ">" + key + ": " + e.getMessage());
                }
            }
        }
        return result;
    }

    // NPCs: "npcs.<name>: <type> <args>", hidden while the conditions of "hide_npcs.<name>" hold

    public void registerNpc(String name, NpcFactory factory) {
        npcTypes.put(name, factory);
        plugin.getLogger().info("Registered NPC type '" + name + "'");
    }

    @Override
    public NpcFactory getFactory(String name) throws QuestException {
        NpcFactory factory = npcTypes.get(name);
        if (factory == null) throw new QuestException("Unknown NPC type '" + name + "'");
        return factory;
    }

    @Override
    public List<Npc<?>> getAll(Profile profile, NpcIdentifier npc) throws QuestException {
        Instruction instruction = create(npc.getPackage(), npc.readRawInstruction());
        return List.of(getFactory(instruction.current()).parseInstruction(instruction));
    }

    @Override
    public Set<NpcIdentifier> getIdentifier(Npc<?> npc, OnlineProfile profile) {
        Set<NpcIdentifier> ids = new LinkedHashSet<>();
        for (QuestPackage pack : packages.values()) {
            ConfigurationSection section = pack.getConfig().getConfigurationSection("npcs");
            for (String key : section == null ? Set.<String>of() : section.getKeys(false)) {
                try {
                    NpcIdentifier id = getFactory(NpcIdentifier.class).parseIdentifier(pack, key);
                    if (getAll(profile, id).stream().anyMatch(other -> other.getOriginal().equals(npc.getOriginal()))) ids.add(id);
                } catch (QuestException ignored) {
                    // an NPC whose definition does not resolve is no identifier of this one
                }
            }
        }
        return ids;
    }

    @Override
    public boolean isHidden(NpcIdentifier npc, OnlineProfile profile) {
        String hide = npc.getPackage().getConfig().getString("hide_npcs." + npc.get());
        try {
            return hide != null && testAll(profile, ids(npc.getPackage(), hide));
        } catch (QuestException e) {
            warn("hide_npcs." + npc.get() + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isHidden(Npc<?> npc, Player player) {
        OnlineProfile profile = getProfile(player);
        return getIdentifier(npc, profile).stream().anyMatch(id -> isHidden(id, profile));
    }

    // the API

    private record Feature<M, R>(M manager, R registry) implements ServiceFeature<M, R> {
    }

    @Override
    public ProfileProvider profiles() {
        return this;
    }

    @Override
    public QuestPackageManager packages() {
        return this;
    }

    @Override
    public Instructions instructions() {
        return this;
    }

    @Override
    public Identifiers identifiers() {
        return this;
    }

    @Override
    public ServiceFeature<ActionManager, ActionRegistry> actions() {
        return new Feature<>(this, this::registerAction);
    }

    @Override
    public ServiceFeature<ConditionManager, ConditionRegistry> conditions() {
        return new Feature<>(this, this::registerCondition);
    }

    @Override
    public ServiceFeature<ObjectiveManager, ObjectiveRegistry> objectives() {
        return new Feature<>(this, this::registerObjective);
    }

    @Override
    public ServiceFeature<NpcManager, NpcRegistry> npcs() {
        return new Feature<>(this, this);
    }

    @Override
    public Reloader reloader() {
        return this;
    }

    @Override
    public Persistence persistence() {
        return this;
    }

    @Override
    public CompassManager compasses() {
        return this;
    }

    @Override
    public ConversationProcessor conversations() {
        return conversations;
    }

    private static final class Config extends MemoryConfiguration implements MultiConfiguration {
    }

    private static final class Package implements QuestPackage {
        private final String path;
        private final Config config;

        Package(String path, Config config) {
            this.path = path;
            this.config = config;
        }

        @Override
        public String getQuestPath() {
            return path;
        }

        @Override
        public MultiConfiguration getConfig() {
            return config;
        }

        @Override
        public String toString() {
            return path;
        }
    }

    static List<String> list(String commaList) {
        return Arrays.stream(commaList.split(",")).map(String::strip).filter(s -> !s.isEmpty()).toList();
    }
}
