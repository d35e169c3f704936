/*
 * Reads the module's YAML into a fresh Config whose field initialisers are the defaults, then
 * publishes it through the volatile instance in one write, so callers of instance() see one
 * consistent set. The nested classes group the settings by config section and mirror the key
 * paths. Enum keys go through value, which falls back on an unknown name instead of failing the
 * load.
 */
package sk.dalsalio.minimap.config;

import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

import sk.dalsalio.minimap.map.MinimapScreenPosition;
import sk.dalsalio.minimap.map.MinimapShape;
import sk.dalsalio.minimap.map.MinimapSize;

/** Settings of the minimap module (modules/minimap/config.yml); the field values are the defaults. */
public class Config {
    /**
     * Starts as all defaults, so instance() is usable before load.
     */
    private static volatile Config instance = new Config();

    public static Config instance() {
        return instance;
    }

    /** Reads the module config; a missing or invalid key keeps its default. */
    public static void load(ConfigurationSection yaml) {
        // Each read passes the current field as the fallback, so an absent key keeps the value set
        // by the initialiser.
        Config config = new Config();
        // These top-level defaults are copied into a Minimap's own fields when it is built, so
        // changing them by a reload leaves existing minimaps as they are.
        config.enabledByDefault = yaml.getBoolean("enabled-by-default", config.enabledByDefault);
        config.defaultPosition = value(yaml, "default-position", config.defaultPosition);
        config.defaultSize = value(yaml, "default-size", config.defaultSize);
        config.defaultShape = value(yaml, "default-shape", config.defaultShape);
        config.defaultDangerRingEnabled = yaml.getBoolean("default-danger-ring-enabled", config.defaultDangerRingEnabled);
        config.defaultFogStylingEnabled = yaml.getBoolean("default-fog-styling-enabled", config.defaultFogStylingEnabled);
        config.defaultCombatZoomEnabled = yaml.getBoolean("default-combat-zoom-enabled", config.defaultCombatZoomEnabled);
        config.coordinates.enabled = yaml.getBoolean("coordinates.enabled", config.coordinates.enabled);

        // These local aliases point at the nested objects of the new config, so writes through
        // them land in it.
        Markers.CustomMarkers custom = config.markers.customMarkers;
        custom.limit = yaml.getInt("markers.custom-markers.limit", custom.limit);
        custom.unlimitedLimit = yaml.getInt("markers.custom-markers.unlimited-limit", custom.unlimitedLimit);
        custom.stickToBorder = yaml.getBoolean("markers.custom-markers.stick-to-border", custom.stickToBorder);
        Markers.DeathMarker death = config.markers.deathMarker;
        death.enabled = yaml.getBoolean("markers.death-marker.enabled", death.enabled);
        death.stickToBorder = yaml.getBoolean("markers.death-marker.stick-to-border", death.stickToBorder);

        Radar radar = config.radar;
        radar.enabled = yaml.getBoolean("radar.enabled", radar.enabled);
        radar.radiusBlocks = yaml.getDouble("radar.radius-blocks", radar.radiusBlocks);
        radar.verticalRangeBlocks = yaml.getDouble("radar.vertical-range-blocks", radar.verticalRangeBlocks);
        radar.maxEntities = yaml.getInt("radar.max-entities", radar.maxEntities);
        // These three lists take no fallback; a missing key gives an empty list, which matches
        // their defaults.
        radar.aggressiveMythicMobs = yaml.getStringList("radar.aggressive-mythic-mobs");
        radar.neutralMythicMobs = yaml.getStringList("radar.neutral-mythic-mobs");
        radar.friendlyMythicMobs = yaml.getStringList("radar.friendly-mythic-mobs");
        radar.defaultAggressiveEnabled = yaml.getBoolean("radar.default-aggressive-enabled", radar.defaultAggressiveEnabled);
        radar.defaultNeutralEnabled = yaml.getBoolean("radar.default-neutral-enabled", radar.defaultNeutralEnabled);
        radar.defaultFriendlyEnabled = yaml.getBoolean("radar.default-friendly-enabled", radar.defaultFriendlyEnabled);

        ResourcePack pack = config.resourcePack;
        pack.enabled = yaml.getBoolean("resource-pack.enabled", pack.enabled);
        pack.required = yaml.getBoolean("resource-pack.required", pack.required);
        pack.kickMessage = yaml.getString("resource-pack.kick-message", pack.kickMessage);
        pack.prompt = yaml.getString("resource-pack.prompt", pack.prompt);
        // Lower-cased here so the mode checks can compare exactly; for example "Shader" becomes
        // "shader".
        pack.mode = yaml.getString("resource-pack.mode", pack.mode).toLowerCase(Locale.ROOT);
        pack.url.v1_19 = yaml.getString("resource-pack.url.v1_19", pack.url.v1_19);
        pack.url.v1_20 = yaml.getString("resource-pack.url.v1_20", pack.url.v1_20);
        pack.url.v1_21 = yaml.getString("resource-pack.url.v1_21", pack.url.v1_21);

        config.dataRetention.playerDataDays = yaml.getInt("data-retention.player-data-days",
                config.dataRetention.playerDataDays);
        // Assigned last, after every field is filled.
        instance = config;
    }

    private static <E extends Enum<E>> E value(ConfigurationSection yaml, String path, E fallback) {
        // Null when the key is absent.
        String raw = yaml.getString(path);
        if (raw == null) return fallback;
        try {
            // The enum type comes from the fallback, which therefore must not be null. For
            // example, " circle " under default-shape becomes CIRCLE.
            return Enum.valueOf(fallback.getDeclaringClass(), raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            // An unknown name keeps the default rather than failing the whole load.
            return fallback;
        }
    }

    public boolean enabledByDefault = true;
    /**
     * These enum defaults serve value both as fallbacks and as the source of the enum type, so
     * none of them may be null.
     */
    public MinimapScreenPosition defaultPosition = MinimapScreenPosition.RIGHT;
    public MinimapSize defaultSize = MinimapSize.LARGE;
    public MinimapShape defaultShape = MinimapShape.CIRCLE;
    public boolean defaultDangerRingEnabled = false;
    public boolean defaultFogStylingEnabled = true;
    public boolean defaultCombatZoomEnabled = true;
    public Coordinates coordinates = new Coordinates();
    public Markers markers = new Markers();
    public Radar radar = new Radar();
    public ResourcePack resourcePack = new ResourcePack();
    public DataRetention dataRetention = new DataRetention();

    /**
     * Each nested class is created with its defaults as part of a new Config, so load only
     * overwrites what the YAML holds.
     */
    public static class Coordinates {
        public boolean enabled = true;
    }

    public static class Markers {
        public CustomMarkers customMarkers = new CustomMarkers();
        public DeathMarker deathMarker = new DeathMarker();

        public static class CustomMarkers {
            public int limit = 25;
            public int unlimitedLimit = 5;
            public boolean stickToBorder = true;
        }

        public static class DeathMarker {
            public boolean enabled = true;
            public boolean stickToBorder = true;
        }
    }

    public static class Radar {
        public boolean enabled = true;
        /**
         * Both range values are read as doubles, so fractional values in the config are kept.
         */
        public double radiusBlocks = 32;
        public double verticalRangeBlocks = 24;
        public int maxEntities = 48;
        public List<String> aggressiveMythicMobs = List.of();
        public List<String> neutralMythicMobs = List.of();
        public List<String> friendlyMythicMobs = List.of();
        public boolean defaultAggressiveEnabled = true;
        public boolean defaultNeutralEnabled = true;
        public boolean defaultFriendlyEnabled = true;
    }

    public static class ResourcePack {
        public boolean enabled = false;
        public boolean required = false;
        public String kickMessage = "&cThe minimap resource pack is required on this server.";
        public String prompt = "&bThe minimap needs its resource pack.";
        public Urls url = new Urls();
        /** gui (the HUD's font-drawn minimap), shader (map items drawn by shaders) or fallback (plain map items). */
        private String mode = "gui";

        /**
         * These checks are exact, case-sensitive matches against the lower-cased mode. A mode that
         * matches none of the three names makes fallbackMode, guiMode and shouldIncludeShaders all
         * false.
         */
        public boolean fallbackMode() {
            return mode.equals("fallback");
        }

        public boolean guiMode() {
            return mode.equals("gui");
        }

        public boolean shouldIncludeShaders() {
            return mode.equals("shader");
        }

        public static class Urls {
            /**
             * Empty by default; each one is read from resource-pack.url with the same suffix.
             */
            public String v1_19 = "";
            public String v1_20 = "";
            public String v1_21 = "";
        }
    }

    public static class DataRetention {
        public int playerDataDays = 90;
    }
}
