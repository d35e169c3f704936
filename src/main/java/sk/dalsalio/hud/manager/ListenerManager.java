/*
 * Supplies the HUD with numeric bar values and target-frame names for each player. reload loads
 * named listener definitions from the listeners folder, each holding a value expression and a max
 * expression, and also loads the lists of hidden target names. It must run before the other public
 * methods, because it is the only place the plugin reference is set. getCurrent and getMax resolve
 * a key by trying several sources in turn: the shared resource state for resource, mana and rage,
 * then the plugin's HudValue API, then built-in player attributes and hunger-slot readers, and
 * finally PlaceholderAPI text parsed into a number. Companion spell, hunger and MythicMobs plugins
 * are reached through reflection or their data files, and failed lookups mostly become NaN, null
 * or zero rather than exceptions.
 */
package sk.dalsalio.hud.manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.api.HudValue;
import sk.dalsalio.hud.compat.HudAttributes;
import sk.dalsalio.hud.party.QuestNpcNames;
import sk.dalsalio.hud.party.TargetNpcNames;

public class ListenerManager {
    private DalsalioHUD plugin;

    /**
     * Matches an optional minus sign, digits and an optional decimal part written with a dot or a
     * comma. For "Mana: 12,5 / 40" the first match is "12,5".
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+(?:[\\.,]\\d+)?");
    /**
     * Any text still wrapped in percent signs, such as "%mmocore_mana%", counts as a placeholder
     * that PlaceholderAPI left unresolved.
     */
    private static final Pattern UNRESOLVED_PLACEHOLDER_PATTERN = Pattern.compile("%[^%]+%");
    /**
     * Maps each food material to a code from 1 upward, used as a hunger-slot icon index. Code 0
     * means an empty or unknown slot.
     */
    private static final Map<Material, Integer> FOOD_SLOT_ICON_INDEX = buildFoodSlotIconIndex();
    /**
     * Codes are consecutive from 1, so the map size is also the highest code. It is 41 when every
     * listed material exists on the server.
     */
    private static final int FOOD_SLOT_ICON_MAX = FOOD_SLOT_ICON_INDEX.size();
    /**
     * A cached hunger-slot reading loaded at t=1000 is reused up to t=1100 and re-read from
     * t=1101.
     */
    private static final long HUNGER_CACHE_TTL_MS = 100L;
    /**
     * MythicMobs internal type names whose targets never show a name. The set is matched
     * case-sensitively against getInternalName.
     */
    private static final Set<String> RESOURCE_PROXY_TYPES = Set.of(
            "Mushroom_Red",
            "Wild_Berry",
            "Cactus",
            "Shamrock",
            "Four_Leaf_Clover",
            "Glowing_Mushroom",
            "Magical_Herb",
            "Deathbloom");
    /**
     * Starts as the built-in proxy types and is rebuilt by reload with extra names from config.
     */
    private final Set<String> hiddenTargetNameTypes = new HashSet<>(RESOURCE_PROXY_TYPES);
    /**
     * NPC identities whose target name is hidden, passed to TargetNpcNames.hidden. It is filled by
     * reload from three sources.
     */
    private final Set<String> hiddenTargetNpcs = new HashSet<>();
    private final QuestNpcNames questNpcNames = new QuestNpcNames();

    /**
     * kind is "mana", "rage" or "resource" when available is true, and "none" when the state is
     * unavailable with both numbers at 0.
     */
    public record ResourceState(boolean available, String kind, double current, double max) {
        /**
         * Accepts a current of 0 but needs a positive maximum. For example, (0, 50) is valid,
         * while (10, 0) and (NaN, 50) are not.
         */
        private static boolean valid(double current, double maximum) {
            return Double.isFinite(current) && current >= 0.0 && Double.isFinite(maximum) && maximum > 0.0;
        }

        private static ResourceState unavailable() {
            return new ResourceState(false, "none", 0, 0);
        }
    }

    /**
     * Keyed by the lowercased top-level key of a listener YAML file. When several files define the
     * same key, the file loaded last wins.
     */
    private final Map<String, ListenerDefinition> listeners = new HashMap<>();
    /**
     * One entry per player UUID. Entries are overwritten on refresh and never removed here.
     */
    private final Map<UUID, HungerSlots> hungerSlotsCache = new HashMap<>();

    /**
     * value and max are raw placeholder strings read from the YAML section. Either may be null
     * when the section lacks it.
     */
    public record ListenerDefinition(String key, String value, String max) {
    }

    /**
     * Rebuilds all state from scratch. The hidden-NPC list and type list are loaded before the
     * listeners folder is checked, so they still apply when that folder does not exist.
     */
    public void reload(DalsalioHUD plugin) {
        this.plugin = plugin;
        // The sets are cleared first so that entries removed from config or files do not survive a
        // reload.
        listeners.clear();
        hiddenTargetNameTypes.clear();
        hiddenTargetNameTypes.addAll(RESOURCE_PROXY_TYPES);
        hiddenTargetNameTypes.addAll(plugin.cfg().getStringList("target-frame.hidden-name-mythic-mobs"));
        hiddenTargetNpcs.clear();
        // The bundled text file is read first. Blank lines and lines starting with "#" are
        // skipped, and each remaining trimmed line becomes one identity.
        try (InputStream resource = plugin.getResource("target-hidden-npcs.txt")) {
            if (resource != null) {
                new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8)).lines()
                        .map(String::trim)
                        .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                        .forEach(hiddenTargetNpcs::add);
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Cannot load hidden target NPC identities: " + exception.getMessage());
        }
        // A copy in the data folder adds to the bundled entries rather than replacing them.
        // Symbolic links are not followed when checking that it is a regular file.
        Path path = plugin.getDataFolder().toPath().resolve("target-hidden-npcs.txt");
        if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            try (var lines = Files.lines(path, StandardCharsets.UTF_8)) {
                lines.map(String::trim)
                        .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                        .forEach(hiddenTargetNpcs::add);
            } catch (IOException exception) {
                plugin.getLogger().warning("Cannot read local target-hidden-npcs.txt: " + exception.getMessage());
            }
        }
        hiddenTargetNpcs.addAll(plugin.cfg().getStringList("target-frame.hidden-name-citizens"));
        File dir = new File(plugin.getDataFolder(), "listeners");
        // listFiles returns null when the folder is missing or unreadable, and then no listeners
        // are defined.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
                // Only top-level keys whose value is a section become listeners. Scalar top-level
                // entries are skipped.
                for (String key : yml.getKeys(false)) {
                    ConfigurationSection sec = yml.getConfigurationSection(key);
                    if (sec == null) {
                        continue;
                    }
                    String value = sec.getString("value");
                    String max = sec.getString("max");
                    listeners.put(key.toLowerCase(Locale.ROOT), new ListenerDefinition(key.toLowerCase(Locale.ROOT), value, max));
                }
            } catch (Exception e) {
                // A failure in one file is logged and the remaining files still load.
                plugin.getLogger().log(Level.WARNING, "Could not load listener file: " + file.getName(), e);
            }
        }
    }

    /**
     * Returns the live internal map, so callers see later reloads and any change they make affects
     * lookups.
     */
    public Map<String, ListenerDefinition> getListeners() {
        return listeners;
    }

    /**
     * Returns an empty string for a null target, a hidden MythicMobs type or a hidden NPC.
     * Otherwise it uses the custom name unless that is null or blank, in which case it falls back
     * to the entity name.
     */
    public String getTargetName(LivingEntity target) {
        if (target == null || isResourceProxy(target) || TargetNpcNames.hidden(target, hiddenTargetNpcs)) {
            return "";
        }
        String customName = target.getCustomName();
        return customName == null || customName.isBlank() ? target.getName() : customName;
    }

    /**
     * A quest NPC name replaces the entity name only when the target is not hidden and
     * "target-frame.betonquest-names" is true, which is the default. A null quest name keeps the
     * entity name.
     */
    public String getTargetName(Player viewer, LivingEntity target) {
        String entityName = getTargetName(target);
        if (entityName.isEmpty() || !plugin.cfg().getBoolean("target-frame.betonquest-names", true)) {
            return entityName;
        }
        String questName = questNpcNames.name(viewer, target);
        return questName == null ? entityName : questName;
    }

    /**
     * Resolves the MythicMobs active mob through a reflective chain: getAPIHelper, then
     * getMythicMobInstance(Entity), getType and getInternalName. It returns false when MythicMobs
     * is absent or disabled, when the entity is not a mythic mob, or when a reflective or linkage
     * error occurs.
     */
    private boolean isResourceProxy(LivingEntity target) {
        Plugin mythic = Bukkit.getPluginManager().getPlugin("MythicMobs");
        if (mythic == null || !mythic.isEnabled()) {
            return false;
        }
        try {
            Object helper = mythic.getClass().getMethod("getAPIHelper").invoke(mythic);
            Object activeMob = helper.getClass()
                    .getMethod("getMythicMobInstance", Entity.class)
                    .invoke(helper, target);
            if (activeMob == null) {
                return false;
            }
            Object type = activeMob.getClass().getMethod("getType").invoke(activeMob);
            Object internalName = type.getClass().getMethod("getInternalName").invoke(type);
            return internalName instanceof String name && hiddenTargetNameTypes.contains(name);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * A null name is reported as not defined. Lookups ignore case because keys were lowercased on
     * load.
     */
    public boolean has(String name) {
        return name != null && listeners.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Unlike has, this does not guard against a null name. It returns null for an undefined key.
     */
    public ListenerDefinition get(String name) {
        return listeners.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * When the spells plugin is found, only its reading counts, optionally patched from
     * placeholders. Failing that, the result is unavailable with no further fallback. Without it,
     * the HudValue API is tried for "resource", "mana" and "rage", then PlaceholderAPI listener
     * definitions.
     */
    public ResourceState getResourceState(Player p) {
        Plugin spells = findSpellsPlugin();
        // The resource type is queried only when a spells plugin exists, so spellsType is null
        // otherwise and the key below defaults to "mana".
        String spellsType = spells == null ? null : getDalsalioSpellsResourceType(p);
        if ("none".equalsIgnoreCase(spellsType)) {
            return ResourceState.unavailable();
        }
        // Any type other than "rage", including null or an unknown string, reads the mana values.
        String spellsKey = "rage".equalsIgnoreCase(spellsType) ? "rage" : "mana";
        if (spells != null) {
            double spellsCurrent = getDalsalioSpellsResource(p, spellsKey, false);
            double spellsMax = getDalsalioSpellsResource(p, spellsKey, true);
            // Invalid spell readings are replaced from the listener's placeholders only when every
            // provider plugin named in those placeholders is enabled. The current value is patched
            // when it is negative or non-finite, and the maximum when it is zero or less.
            if (hasResourcePlaceholderProviders(listeners.get(spellsKey))) {
                if (!Double.isFinite(spellsCurrent) || spellsCurrent < 0.0) {
                    spellsCurrent = parsePlaceholder(p, spellsKey, true);
                }
                if (!Double.isFinite(spellsMax) || spellsMax <= 0.0) {
                    spellsMax = parsePlaceholder(p, spellsKey, false);
                }
            }
            // For example, mana 30 out of 120 from the spells plugin gives an available state of
            // kind "mana".
            if (ResourceState.valid(spellsCurrent, spellsMax)) {
                return new ResourceState(true, spellsKey, spellsCurrent, spellsMax);
            }
        }
        if (spells != null) {
            return ResourceState.unavailable();
        }
        // The first key the API reports as non-null wins. Its numbers are used as returned,
        // without the validity check applied to other sources.
        for (String key : new String[] {"resource", "mana", "rage"}) {
            HudValue value = plugin.api() == null ? null : plugin.api().read(p, key);
            if (value != null) {
                return new ResourceState(true, key, value.current(), value.maximum());
            }
        }
        Plugin papi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (papi != null && papi.isEnabled()) {
            // Only definitions whose value still contains a %...% token are tried, meaning raw
            // placeholders rather than fixed numbers. Both value and max must then parse to a
            // valid pair.
            for (String key : new String[] {"resource", spellsKey}) {
                ListenerDefinition def = listeners.get(key);
                if (def == null || def.value() == null
                        || !UNRESOLVED_PLACEHOLDER_PATTERN.matcher(def.value()).find()
                        || !hasResourcePlaceholderProviders(def)) {
                    continue;
                }
                double current = parsePlaceholder(p, key, true);
                double maximum = parsePlaceholder(p, key, false);
                if (ResourceState.valid(current, maximum)) {
                    return new ResourceState(true, key, current, maximum);
                }
            }
        }
        return ResourceState.unavailable();
    }

    /**
     * Returns false for a null definition. It also returns false when a placeholder in value or
     * max starts with "%enorialsspells_" or "%mmocore_" and the matching plugin is missing or
     * disabled. Placeholders with any other prefix do not affect the result.
     */
    private boolean hasResourcePlaceholderProviders(ListenerDefinition definition) {
        if (definition == null) {
            return false;
        }
        for (String source : new String[] {definition.value(), definition.max()}) {
            if (source == null) {
                continue;
            }
            Matcher matcher = UNRESOLVED_PLACEHOLDER_PATTERN.matcher(source);
            while (matcher.find()) {
                String placeholder = matcher.group().toLowerCase(Locale.ROOT);
                // The prefix is compared after lowercasing, so "%MMOCore_mana%" also maps to
                // MMOCore.
                String provider = placeholder.startsWith("%enorialsspells_")
                        ? "DalsalioSpells"
                        : placeholder.startsWith("%mmocore_") ? "MMOCore" : null;
                if (provider != null) {
                    Plugin plugin = Bukkit.getPluginManager().getPlugin(provider);
                    if (plugin == null || !plugin.isEnabled()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean hasResource(Player p) {
        return getResourceState(p).available();
    }

    /**
     * key must not be null. The lookup order is: the shared resource state (only when a spells
     * plugin is present), then the HudValue API, then the built-in cases, then the listener value
     * placeholder.
     */
    public double getCurrent(Player p, String key) {
        String resolved = key.toLowerCase(Locale.ROOT);

        // With the spells plugin present, resource keys always come from getResourceState, so the
        // switch cases for them below are used only when it is absent.
        if (Set.of("resource", "mana", "rage").contains(resolved) && findSpellsPlugin() != null) {
            ResourceState state = getResourceState(p);
            return state.available() ? state.current() : 0.0;
        }

        HudValue adapter = plugin.api() == null ? null : plugin.api().read(p, resolved);
        if (adapter != null) {
            return adapter.current();
        }

        return switch (resolved) {
            // Absorption is added to health, so with 14 health and 4 absorption this returns 18,
            // which can exceed the max-health value from getMax.
            case "health" -> Math.max(0.0, p.getHealth() + p.getAbsorptionAmount());
            case "food" -> p.getFoodLevel();
            case "air" -> p.getRemainingAir();
            case "armor" -> p.getAttribute(HudAttributes.ARMOR) != null ? p.getAttribute(HudAttributes.ARMOR).getValue() : 0;
            case "targethp" -> {
                LivingEntity target = resolveTargetEntity(p);
                yield target != null ? Math.max(0.0, target.getHealth()) : 0.0;
            }
            case "resource" -> {
                // Without the spells plugin both reflective reads are NaN, so the shared key
                // becomes "mana" and the "mana" listener definition is parsed even for the
                // "resource" key.
                String rKey = resolveSharedResourceKey(p);
                double v = getDalsalioSpellsResource(p, rKey, false);
                if (Double.isFinite(v) && v >= 0) {
                    yield v;
                }
                double parsed = parsePlaceholder(p, rKey, true);
                // When nothing parses to a non-negative number, the current value is set to the
                // maximum, so the bar reads full rather than empty.
                yield Double.isFinite(parsed) && parsed >= 0 ? parsed : getMax(p, "resource");
            }
            case "mana" -> {
                String rKey = resolveSharedResourceKey(p);
                double v = getDalsalioSpellsResource(p, rKey, false);
                if (Double.isFinite(v) && v >= 0) {
                    yield v;
                }
                double parsed = parsePlaceholder(p, rKey, true);
                yield Double.isFinite(parsed) && parsed >= 0 ? parsed : getMax(p, "mana");
            }
            case "rage" -> {
                double v = getDalsalioSpellsResource(p, "rage", false);
                // The rage placeholder is parsed when the reflective read yields NaN.
                yield !Double.isNaN(v) ? v : parsePlaceholder(p, resolved, true);
            }
            // Occupied hunger slots, 0 to 3, read from the 100 ms cache.
            case "foodslots" -> {
                double v = getDalsalioHungerSlots(p);
                yield !Double.isNaN(v) ? v : parsePlaceholder(p, resolved, true);
            }
            // Each slot yields its food icon code, with 0 meaning empty. Slots are indexed from 0
            // here.
            case "foodslot1" -> getDalsalioHungerSlotCode(p, 0);
            case "foodslot2" -> getDalsalioHungerSlotCode(p, 1);
            case "foodslot3" -> getDalsalioHungerSlotCode(p, 2);
            default -> parsePlaceholder(p, resolved, true);
        };
    }

    /**
     * Mirrors getCurrent's lookup order but reads maximums, using fixed vanilla defaults such as
     * 20 for food and armor.
     */
    public double getMax(Player p, String key) {
        String resolved = key.toLowerCase(Locale.ROOT);

        if (Set.of("resource", "mana", "rage").contains(resolved) && findSpellsPlugin() != null) {
            ResourceState state = getResourceState(p);
            return state.available() ? state.max() : 0.0;
        }

        HudValue adapter = plugin.api() == null ? null : plugin.api().read(p, resolved);
        if (adapter != null) {
            return adapter.maximum();
        }

        return switch (resolved) {
            // Falls back to 20.0 when the player has no max-health attribute.
            case "health" -> p.getAttribute(HudAttributes.MAX_HEALTH) != null ? p.getAttribute(HudAttributes.MAX_HEALTH).getValue() : 20.0;
            case "food" -> 20.0;
            case "air" -> p.getMaximumAir();
            case "armor" -> 20.0;
            case "foodslots" -> 3.0;
            // Slot codes run from 1 to FOOD_SLOT_ICON_MAX, so this keeps a slot's code inside the
            // bar range.
            case "foodslot1", "foodslot2", "foodslot3" -> FOOD_SLOT_ICON_MAX;
            case "targethp" -> {
                LivingEntity target = resolveTargetEntity(p);
                // The result is never below 1.0, including for a target without the attribute, and
                // is 20.0 when there is no target.
                yield target != null
                        ? (target.getAttribute(HudAttributes.MAX_HEALTH) != null
                                ? Math.max(1.0, target.getAttribute(HudAttributes.MAX_HEALTH).getValue())
                                : Math.max(1.0, target.getMaxHealth()))
                        : 20.0;
            }
            case "resource" -> {
                String rKey = resolveSharedResourceKey(p);
                double v = getDalsalioSpellsResource(p, rKey, true);
                if (!Double.isNaN(v) && v > 0) {
                    yield v;
                }
                double parsed = parsePlaceholder(p, rKey, false);
                // A zero, negative or unparsable maximum falls back to 100.0.
                yield !Double.isNaN(parsed) && parsed > 0 ? parsed : 100.0;
            }
            case "mana" -> {
                String rKey = resolveSharedResourceKey(p);
                double v = getDalsalioSpellsResource(p, rKey, true);
                if (!Double.isNaN(v) && v > 0) {
                    yield v;
                }
                double parsed = parsePlaceholder(p, rKey, false);
                yield !Double.isNaN(parsed) && parsed > 0 ? parsed : 100.0;
            }
            case "rage" -> {
                double v = getDalsalioSpellsResource(p, "rage", true);
                yield !Double.isNaN(v) ? v : parsePlaceholder(p, resolved, false);
            }
            default -> parsePlaceholder(p, resolved, false);
        };
    }

    /**
     * An explicit "rage" or "mana" type from the spells plugin wins. Otherwise rage is chosen only
     * when rage is positive and mana is NaN or at most 0. For example, mana 0 with rage 15 gives
     * "rage", and every other combination gives "mana".
     */
    private String resolveSharedResourceKey(Player p) {
        String type = getDalsalioSpellsResourceType(p);
        if ("rage".equalsIgnoreCase(type)) return "rage";
        if ("mana".equalsIgnoreCase(type)) return "mana";

        double mana = getDalsalioSpellsResource(p, "mana", false);
        double rage = getDalsalioSpellsResource(p, "rage", false);
        if (!Double.isNaN(rage) && rage > 0 && (Double.isNaN(mana) || mana <= 0)) return "rage";
        return "mana";
    }

    /**
     * Asks the running HUD's renderer for the player's current target. It yields null when the
     * instance or renderer is not available.
     */
    private LivingEntity resolveTargetEntity(Player p) {
        DalsalioHUD core = DalsalioHUD.getInstance();
        if (core == null || core.renderer() == null) {
            return null;
        }
        LivingEntity engineTarget = core.renderer().getCurrentTarget(p);
        if (engineTarget != null) {
            return engineTarget;
        }
        return null;
    }

    /**
     * Returns the number of occupied slots, 0 to 3.
     */
    private double getDalsalioHungerSlots(Player p) {
        HungerSlots cached = getCachedHungerSlots(p);
        return cached == null ? Double.NaN : cached.occupied();
    }

    /**
     * index 0, 1 and 2 select slot1, slot2 and slot3. Any other index, or a missing reading, gives
     * 0.
     */
    private double getDalsalioHungerSlotCode(Player p, int index) {
        HungerSlots cached = getCachedHungerSlots(p);
        if (cached == null) {
            return 0.0;
        }
        return switch (index) {
            case 0 -> cached.slot1();
            case 1 -> cached.slot2();
            case 2 -> cached.slot3();
            default -> 0.0;
        };
    }

    /**
     * Serves a reading younger than HUNGER_CACHE_TTL_MS. Otherwise it re-reads and caches the
     * result. When nothing can be read, an all-empty reading is cached as well, so the hunger
     * plugin is probed at most once per 100 ms per player.
     */
    private HungerSlots getCachedHungerSlots(Player p) {
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();
        HungerSlots cached = hungerSlotsCache.get(id);
        if (cached != null && now - cached.loadedAt() <= HUNGER_CACHE_TTL_MS) {
            return cached;
        }

        HungerSlots fresh = readHungerSlots(p);
        if (fresh != null) {
            hungerSlotsCache.put(id, fresh);
            return fresh;
        }

        HungerSlots fallback = new HungerSlots(now, 0.0, 0.0, 0.0, 0.0);
        hungerSlotsCache.put(id, fallback);
        return fallback;
    }

    /**
     * The data file is preferred. When it exists and loads, its reading is returned even if every
     * slot is empty, and the in-memory state map is consulted only when the file is absent or
     * fails to load.
     */
    private HungerSlots readHungerSlots(Player p) {
        Plugin hunger = findHungerPlugin();
        if (hunger == null) {
            return null;
        }
        HungerSlots fromDataFile = readHungerSlotsFromDataFile(hunger, p);
        if (fromDataFile != null) {
            return fromDataFile;
        }

        HungerSlots fromState = readHungerSlotsFromStateMap(hunger, p);
        if (fromState != null && fromState.occupied() > 0) {
            return fromState;
        }

        return fromState != null ? fromState : null;
    }

    /**
     * Reads a private "states" map on the hunger plugin's own class through reflection. The
     * player's entry is looked up by UUID object first and then by its string form. Any failure
     * returns null.
     */
    private HungerSlots readHungerSlotsFromStateMap(Plugin hunger, Player p) {
        try {
            Field statesField = hunger.getClass().getDeclaredField("states");
            statesField.setAccessible(true);
            Object statesObj = statesField.get(hunger);
            if (!(statesObj instanceof Map<?, ?> states)) {
                return null;
            }
            Object state = states.get(p.getUniqueId());
            if (state == null) {
                state = states.get(p.getUniqueId().toString());
            }
            if (state == null) {
                return null;
            }

            // State slots are indexed from 0, while data-file slots use 1 to 3.
            double slot1 = extractSlotCodeFromState(state, 0);
            double slot2 = extractSlotCodeFromState(state, 1);
            double slot3 = extractSlotCodeFromState(state, 2);

            // A slot counts as occupied when it has a positive icon code, so a slot holding an
            // unlisted material counts as empty.
            double occupied = 0;
            if (slot1 > 0) occupied++;
            if (slot2 > 0) occupied++;
            if (slot3 > 0) occupied++;
            return new HungerSlots(System.currentTimeMillis(), slot1, slot2, slot3, occupied);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls a declared getSlot(int) on the state object and maps the slot's material to its icon
     * code. It returns 0 for a missing slot, an unknown material or any reflective failure.
     */
    private double extractSlotCodeFromState(Object state, int slotIndex) {
        try {
            Method getSlot = state.getClass().getDeclaredMethod("getSlot", int.class);
            getSlot.setAccessible(true);
            Object slot = getSlot.invoke(state, slotIndex);
            if (slot == null) {
                return 0.0;
            }

            Material icon = extractMaterialFromSlot(slot);
            if (icon == null) {
                return 0.0;
            }

            Integer iconCode = FOOD_SLOT_ICON_INDEX.get(icon);
            return iconCode == null ? 0.0 : iconCode;
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * Loads the hunger plugin's data.yml on each call, which the 100 ms cache keeps from happening
     * more often per player. It returns null only when the file is missing or loading throws.
     */
    private HungerSlots readHungerSlotsFromDataFile(Plugin hunger, Player p) {
        try {
            File dataFile = new File(hunger.getDataFolder(), "data.yml");
            if (!dataFile.exists()) {
                return null;
            }

            YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
            String id = p.getUniqueId().toString();
            double slot1 = slotCodeFromData(data, id, 1);
            double slot2 = slotCodeFromData(data, id, 2);
            double slot3 = slotCodeFromData(data, id, 3);
            double occupied = 0.0;
            if (slot1 > 0.0) occupied++;
            if (slot2 > 0.0) occupied++;
            if (slot3 > 0.0) occupied++;
            return new HungerSlots(System.currentTimeMillis(), slot1, slot2, slot3, occupied);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The first non-null material wins. Zero-argument methods named getMaterial, material, getType
     * and type are tried in that order, then fields named material, type, item and food. Only
     * members declared on the slot's own class are seen.
     */
    private Material extractMaterialFromSlot(Object slot) {
        Material fromMaterialGetter = extractMaterialViaMethod(slot, "getMaterial");
        if (fromMaterialGetter != null) {
            return fromMaterialGetter;
        }
        Material fromMaterialMethod = extractMaterialViaMethod(slot, "material");
        if (fromMaterialMethod != null) {
            return fromMaterialMethod;
        }
        Material fromItemGetter = extractMaterialViaMethod(slot, "getType");
        if (fromItemGetter != null) {
            return fromItemGetter;
        }
        Material fromTypeMethod = extractMaterialViaMethod(slot, "type");
        if (fromTypeMethod != null) {
            return fromTypeMethod;
        }

        for (String fieldName : new String[]{"material", "type", "item", "food"}) {
            Material fromField = extractMaterialViaField(slot, fieldName);
            if (fromField != null) {
                return fromField;
            }
        }
        return null;
    }

    private Material extractMaterialViaMethod(Object slot, String methodName) {
        try {
            Method method = slot.getClass().getDeclaredMethod(methodName);
            method.setAccessible(true);
            return toMaterial(method.invoke(slot));
        } catch (Throwable ignored) {
            return null;
        }
    }

    private Material extractMaterialViaField(Object slot, String fieldName) {
        try {
            Field field = slot.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return toMaterial(field.get(slot));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Accepts a Material, an ItemStack, whose type is used, or a String naming a material. Other
     * types and unknown names give null.
     */
    private Material toMaterial(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Material material) {
            return material;
        }
        if (value instanceof ItemStack item) {
            return item.getType();
        }
        if (value instanceof String raw) {
            // The string is normalised before lookup, so " golden carrot" becomes "GOLDEN_CARROT".
            String key = raw.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
            try {
                return Material.valueOf(key);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Reads "<uuid>.slotN.material", then ".type", then ".item", then the alternate layout
     * "<uuid>.slots.N.material" and ".type". The first positive code wins.
     */
    private double slotCodeFromData(YamlConfiguration data, String playerId, int slot) {
        long now = System.currentTimeMillis();
        String base = playerId + ".slot" + slot;
        // A missing expires value defaults to Long.MAX_VALUE, so the slot never expires. An expiry
        // at or before now empties the slot, even if the material keys are still present.
        long expires = data.getLong(base + ".expires", Long.MAX_VALUE);
        if (expires <= now) {
            return 0.0;
        }

        double fromMaterial = slotCodeFromName(data.getString(base + ".material"));
        if (fromMaterial > 0.0) {
            return fromMaterial;
        }
        double fromType = slotCodeFromName(data.getString(base + ".type"));
        if (fromType > 0.0) {
            return fromType;
        }
        double fromItem = slotCodeFromName(data.getString(base + ".item"));
        if (fromItem > 0.0) {
            return fromItem;
        }

        base = playerId + ".slots." + slot;
        double alt = slotCodeFromName(data.getString(base + ".material"));
        return alt > 0.0 ? alt : slotCodeFromName(data.getString(base + ".type"));
    }

    /**
     * The name must match a Material constant exactly, because it is not trimmed or uppercased
     * here. For example, "COOKED_BEEF" gives code 12 when every listed material exists, while
     * "cooked_beef" gives 0.
     */
    private double slotCodeFromName(String name) {
        if (name == null || name.isBlank()) {
            return 0.0;
        }
        try {
            Material material = Material.valueOf(name);
            Integer iconCode = FOOD_SLOT_ICON_INDEX.get(material);
            return iconCode == null ? 0.0 : iconCode;
        } catch (IllegalArgumentException ignored) {
            return 0.0;
        }
    }

    /**
     * Named candidates are returned whether or not they are enabled. The fallback scan picks the
     * first plugin that declares a "states" field holding a Map or Collection and has a name
     * containing "hunger" or "gfs", or a class name containing ".hunger." or "hungerplugin".
     */
    private Plugin findHungerPlugin() {
        for (String candidate : new String[]{"DalsalioHunger", "DalsalioGFS"}) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(candidate);
            if (plugin != null) {
                return plugin;
            }
        }

        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            try {
                Field states = p.getClass().getDeclaredField("states");
                states.setAccessible(true);
                Object statesObj = states.get(p);
                if (!(statesObj instanceof Map<?, ?>) && !(statesObj instanceof Collection<?>)) {
                    continue;
                }
                String name = p.getName().toLowerCase(Locale.ROOT);
                String className = p.getClass().getName().toLowerCase(Locale.ROOT);
                if (name.contains("hunger") || name.contains("gfs") || className.contains(".hunger.") || className.contains("hungerplugin")) {
                    return p;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * slot1 to slot3 are icon codes with 0 for empty. occupied counts the non-zero slots, and
     * loadedAt drives the cache TTL.
     */
    private record HungerSlots(long loadedAt, double slot1, double slot2, double slot3, double occupied) {
    }

    /**
     * Codes follow the array order, from APPLE = 1 upward. A name missing from the running
     * server's Material enum is skipped without using up a code, so every later material shifts
     * down by one.
     */
    private static Map<Material, Integer> buildFoodSlotIconIndex() {
        String[] materialNames = {
                "APPLE",
                "BAKED_POTATO",
                "BEEF",
                "BEETROOT",
                "BEETROOT_SOUP",
                "BREAD",
                "CAKE",
                "CARROT",
                "CHICKEN",
                "CHORUS_FRUIT",
                "COD",
                "COOKED_BEEF",
                "COOKED_CHICKEN",
                "COOKED_COD",
                "COOKED_MUTTON",
                "COOKED_PORKCHOP",
                "COOKED_RABBIT",
                "COOKED_SALMON",
                "COOKIE",
                "DRIED_KELP",
                "ENCHANTED_GOLDEN_APPLE",
                "GLOW_BERRIES",
                "GOLDEN_APPLE",
                "GOLDEN_CARROT",
                "HONEY_BOTTLE",
                "MELON_SLICE",
                "MUSHROOM_STEW",
                "MUTTON",
                "POISONOUS_POTATO",
                "PORKCHOP",
                "POTATO",
                "PUFFERFISH",
                "PUMPKIN_PIE",
                "RABBIT",
                "RABBIT_STEW",
                "ROTTEN_FLESH",
                "SALMON",
                "SPIDER_EYE",
                "SUSPICIOUS_STEW",
                "SWEET_BERRIES",
                "TROPICAL_FISH"
        };
        Map<Material, Integer> index = new LinkedHashMap<>();
        int code = 1;
        for (String name : materialNames) {
            try {
                index.put(Material.valueOf(name), code++);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return index;
    }

    /**
     * Returns the current value through getRage or getMana(Player), or the maximum through
     * getRageMax or getManaMax(Player). Any resourceType other than "rage" reads mana. It returns
     * NaN when no spells plugin exists or the call fails.
     */
    private double getDalsalioSpellsResource(Player p, String resourceType, boolean max) {
        Plugin spells = findSpellsPlugin();
        if (spells == null) return Double.NaN;
        try {
            if (!max) {
                Object v = spells.getClass().getMethod(resourceType.equals("rage") ? "getRage" : "getMana", Player.class).invoke(spells, p);
                return v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
            }
            // When the max getter does not exist, the spells plugin's config key
            // "resource.<type>.max" is read instead, defaulting to 100.0.
            try {
                Object m = spells.getClass().getMethod(resourceType.equals("rage") ? "getRageMax" : "getManaMax", Player.class).invoke(spells, p);
                return ((Number) m).doubleValue();
            } catch (NoSuchMethodException ignored) {
                Object cfg = spells.getClass().getMethod("getConfig").invoke(spells);
                Object mv = cfg.getClass().getMethod("getDouble", String.class, double.class)
                        .invoke(cfg, "resource." + resourceType + ".max", 100.0);
                return mv instanceof Number ? ((Number) mv).doubleValue() : Double.NaN;
            }
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    /**
     * Returns the spells plugin's getResourceType(Player) result when it is a String. It returns
     * null for a missing plugin, a non-string result or any failure.
     */
    private String getDalsalioSpellsResourceType(Player p) {
        Plugin spells = findSpellsPlugin();
        if (spells == null) return null;
        try {
            Object t = spells.getClass().getMethod("getResourceType", Player.class).invoke(spells, p);
            return t instanceof String ? (String) t : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prefers the enabled plugin named DalsalioSpells. Otherwise it returns the first enabled
     * plugin exposing a public getStateForPlaceholders(Player) method, or null when none does.
     */
    private Plugin findSpellsPlugin() {
        Plugin spells = Bukkit.getPluginManager().getPlugin("DalsalioSpells");
        if (spells != null && spells.isEnabled()) return spells;
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            if (!p.isEnabled()) continue;
            try {
                p.getClass().getMethod("getStateForPlaceholders", Player.class);
                return p;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Fallback evaluator for listener placeholders when plugin-specific APIs are unavailable.
     */
    private double parsePlaceholder(Player p, String key, boolean useValue) {
        // key must already be lowercased, because the map is queried directly.
        ListenerDefinition def = listeners.get(key);
        if (def == null) {
            return Double.NaN;
        }
        String raw = useValue ? def.value() : def.max();
        if (raw == null || raw.isEmpty()) {
            return Double.NaN;
        }

        String resolved = raw;
        // Substitution runs whenever PlaceholderAPI is registered, even if it is not enabled. A
        // failure there leaves the raw text to be checked below.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                resolved = PlaceholderAPI.setPlaceholders(p, resolved);
            } catch (Throwable ignored) {
            }
        }
        // Leftover %...% tokens mean the value could not be resolved, so the result is NaN rather
        // than a number taken from surrounding text.
        if (resolved == null || UNRESOLVED_PLACEHOLDER_PATTERN.matcher(resolved).find()) {
            return Double.NaN;
        }

        // Only the first number in the text is used. With no match, the whole string is parsed as
        // is.
        Matcher matcher = NUMBER_PATTERN.matcher(resolved);
        if (matcher.find()) {
            resolved = matcher.group();
        }
        try {
            // A decimal comma is converted to a dot, so "12,5" parses as 12.5. Text with no number
            // ends in NaN.
            return Double.parseDouble(resolved.replace(",", "."));
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }
}
