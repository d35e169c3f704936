/*
 * Acts as the plugin's entry point and service hub. On enable it prepares the data folder by
 * copying and migrating bundled defaults from the jar, then creates the HUD, pack, party, minimap,
 * GPS and integration services in a fixed order and attaches each online player to the renderer.
 * Managers built at construction are refreshed together by reloadAll under stateLock, which
 * reapplies config defaults and file migrations before each reload and can request a pack build.
 * Three migrations write a marker file only after they succeed, so their overwrites run once per
 * marker value. Other code reaches the services through the static instance and accessors, many of
 * which delegate to the party or minimap subsystem, and onDisable closes services with null checks
 * so ones never created are skipped.
 */
package sk.dalsalio.hud;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import sk.dalsalio.gps.DalsalioGpsPlugin;
import sk.dalsalio.hud.access.AccessManager;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.access.HudDataMigration;
import sk.dalsalio.hud.api.HudApiService;
import sk.dalsalio.hud.betonquest.BetonQuestWarningBridge;
import sk.dalsalio.hud.betonquest.HudBetonQuest;
import sk.dalsalio.hud.compat.ClientProfiles;
import sk.dalsalio.hud.compat.PlayerPortraitAlignment;
import sk.dalsalio.hud.condition.ConditionManager;
import sk.dalsalio.hud.manager.AssetManager;
import sk.dalsalio.hud.manager.AvatarManager;
import sk.dalsalio.hud.manager.DisplayManager;
import sk.dalsalio.hud.manager.FontDefinitionManager;
import sk.dalsalio.hud.manager.FontManager;
import sk.dalsalio.hud.manager.LanguageManager;
import sk.dalsalio.hud.manager.LayoutManager;
import sk.dalsalio.hud.manager.ListenerManager;
import sk.dalsalio.hud.manager.PackBuildQueue;
import sk.dalsalio.hud.manager.PackManager;
import sk.dalsalio.hud.manager.PopupManager;
import sk.dalsalio.hud.manager.RenderManager;
import sk.dalsalio.hud.manager.SinglePackDelivery;
import sk.dalsalio.hud.manager.StorageManager;
import sk.dalsalio.hud.menu.EnohudCommand;
import sk.dalsalio.hud.menu.HudMenu;
import sk.dalsalio.hud.pack.GpsEqualFields;
import sk.dalsalio.hud.pack.HudPackComposition;
import sk.dalsalio.hud.pack.ServerResourcePacks;
import sk.dalsalio.hud.party.DungeonPartyBridge;
import sk.dalsalio.hud.party.PartyMapTracker;
import sk.dalsalio.hud.party.TargetPortraits;
import sk.dalsalio.hud.protocol.PackLoadGuard;
import sk.dalsalio.hud.protocol.VanillaBars;
import sk.dalsalio.hud.protocol.VanillaEffectIcons;
import sk.dalsalio.hud.social.SocialPrompts;
import sk.dalsalio.hud.trade.TradeService;
import sk.dalsalio.hud.travel.WaystoneTravel;
import sk.dalsalio.hud.util.ObsoleteArtwork;
import sk.dalsalio.hud.util.PackHostingSetup;
import sk.dalsalio.hud.util.ResourceCopier;
import sk.dalsalio.hud.util.ResourcePackHost;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;
import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.clientside.ClientsideMinimapFactory;
import sk.dalsalio.minimap.clientside.MinimapPacketSender;
import sk.dalsalio.minimap.clientside.SteerableViewFactory;
import sk.dalsalio.minimap.injection.PassengerRewriter;
import sk.dalsalio.minimap.listener.MinimapBlockListener;
import sk.dalsalio.minimap.listener.MinimapListener;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.fullscreen.FullscreenMinimap;
import sk.dalsalio.minimap.map.icon.provider.MinimapIconProvider;
import sk.dalsalio.minimap.map.renderer.world.WorldMinimapRenderer;
import sk.dalsalio.minimap.map.renderer.world.provider.MinimapWorldRendererProvider;
import sk.dalsalio.minimap.menu.EnomapMenuListener;
import sk.dalsalio.minimap.resourcepack.MinimapResourcePackBuilder;
import sk.dalsalio.minimap.storage.MinimapPlayerDatabase;
import sk.dalsalio.partyhud.DalsalioPartyPlugin;
import sk.dalsalio.partyhud.party.PartyService;

/**
 * The server creates the single instance and drives onLoad, onEnable and onDisable; most
 * collaborators are only assigned in onEnable, so their accessors return null before it runs.
 */
public final class DalsalioHUD extends JavaPlugin {
    /**
     * Assigned as the very first step of onEnable, so getInstance returns null during construction
     * and onLoad.
     */
    private static DalsalioHUD INSTANCE;
    /**
     * Field initializers run in declaration order, so this data-folder preparation finishes before
     * any manager below is constructed and before onLoad.
     */
    private final boolean dataMigrated = HudDataMigration.prepare(this);
    /**
     * Created at the start of onEnable rather than at construction, so access() is null until
     * then.
     */
    private AccessManager access;
    private final AssetManager assetManager = new AssetManager();
    private final ConditionManager conditionManager = new ConditionManager();
    private final LayoutManager layoutManager = new LayoutManager();
    private final FontManager fontManager = new FontManager();
    private final PopupManager popupManager = new PopupManager();
    private final DisplayManager displayManager = new DisplayManager();
    private final FontDefinitionManager fontDefinitionManager = new FontDefinitionManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final ListenerManager listenerManager = new ListenerManager();
    /**
     * Storage and avatar managers get the plugin reference at construction but load nothing until
     * reloadAll calls their reload methods.
     */
    private final StorageManager storageManager = new StorageManager(this);
    private final AvatarManager avatarManager = new AvatarManager(this);
    /**
     * Monitor held for the whole of reloadAll; it is exposed through stateLock() so other code can
     * synchronize on the same object and never see a half-finished reload.
     */
    private final Object stateLock = new Object();
    /**
     * Not final: reloadAll recreates it if it is ever null, and onDisable closes it.
     */
    private PackManager packManager = new PackManager(this);
    /**
     * Built in onEnable before the first reloadAll; reloadAll null-checks it because it can be
     * called before this is assigned.
     */
    private PackBuildQueue packBuildQueue;
    /**
     * Constructed here but only started in onEnable, before the first reloadAll.
     */
    private final HudPackComposition packComposition = new HudPackComposition(this);
    /**
     * This field and every one below are assigned in onEnable (or onLoad for the quest
     * integration) and stay null before that, or if their construction throws.
     */
    private RenderManager renderManager;
    private VanillaEffectIcons vanillaEffectIcons;
    private SinglePackDelivery singlePack;
    private ClientProfiles clientProfiles;
    private VanillaBars vanillaBars;
    private PackLoadGuard packLoadGuard;
    private DalsalioPartyPlugin party;
    private DalsalioMinimap minimap;
    private HudMenu menu;
    private SocialPrompts prompts;
    private TradeService trades;
    private DalsalioHUDCommand hudCommand;
    private DalsalioGpsPlugin gps;
    private WaystoneTravel waystoneTravel;
    private HudApiService api;
    private HudBetonQuest betonQuest;
    private BetonQuestWarningBridge betonQuestWarnings;
    private DungeonPartyBridge dungeons;

    /**
     * Returns null before onEnable creates the access manager.
     */
    public AccessManager access() {
        return access;
    }

    public PackBuildQueue packBuildQueue() {
        return packBuildQueue;
    }

    public HudPackComposition packComposition() {
        return packComposition;
    }

    public ClientProfiles clientProfiles() {
        return clientProfiles;
    }

    public SinglePackDelivery singlePack() {
        return singlePack;
    }

    public PackLoadGuard packLoadGuard() {
        return packLoadGuard;
    }

    public VanillaBars vanillaBars() {
        return vanillaBars;
    }

    public SocialPrompts prompts() {
        return prompts;
    }

    public TradeService trades() {
        return trades;
    }

    public HudMenu menu() {
        return menu;
    }

    public DalsalioHUDCommand hudCommand() {
        return hudCommand;
    }

    /**
     * Splits on runs of spaces, so "invite  Bob" becomes ["invite", "Bob"], while an empty string
     * yields one empty element. The party executor receives the enohud command with "enohud party"
     * as its label; party must already exist, so this needs onEnable to have run.
     */
    public void partyCommand(Player player, String arguments) {
        party.command().onCommand(player, getCommand("enohud"), "enohud party", arguments.split(" +"));
    }

    public void mapCommand(Player player, String arguments) {
        // The "disable" subcommand, in any letter case, is let through without a check so a player
        // can always turn the map off; any other argument needs the minimap use permission, and a
        // failed check simply returns.
        if (!arguments.equalsIgnoreCase("disable") && !HudAccess.check(player, "dalsalio.minimap.use")) return;
        try {
            // Prefixes "map " and trims, so empty arguments dispatch plain "map". The command runs
            // through the minimap's command dispatcher with the server-side command source taken
            // from the CraftPlayer handle, which ties this call to the imported server version.
            minimap.commands().execute(("map " + arguments).trim(), ((CraftPlayer) player).getHandle().getCommandListener());
        } catch (CommandSyntaxException exception) {
            // A syntax error is reported back to the player as a plain text message instead of
            // being thrown.
            player.sendMessage(Component.text(exception.getRawMessage().getString()));
        }
    }

    public WaystoneTravel waystoneTravel() {
        return waystoneTravel;
    }

    public HudApiService api() {
        return api;
    }

    public HudBetonQuest betonQuest() {
        return betonQuest;
    }

    public DalsalioGpsPlugin gps() {
        return gps;
    }

    public DalsalioPartyPlugin party() {
        return party;
    }

    public DalsalioMinimap minimap() {
        return minimap;
    }

    /**
     * These delegates throw NullPointerException if called before onEnable creates the party
     * subsystem.
     */
    public PartyService getPartyService() {
        return party.getPartyService();
    }

    public List<UUID> getPartyMemberIds(UUID playerId) {
        return party.getPartyMemberIds(playerId);
    }

    public boolean areInSameParty(UUID first, UUID second) {
        return party.areInSameParty(first, second);
    }

    /**
     * Every method from here to queueMinimapSave forwards to the minimap subsystem and needs
     * onEnable to have created it.
     */
    public ClientsideMinimapFactory clientsideMinimapFactory() {
        return minimap.clientsideMinimapFactory();
    }

    public MinimapPacketSender packetSender() {
        return minimap.packetSender();
    }

    public WorldMinimapRenderer worldRenderer() {
        return minimap.worldRenderer();
    }

    public MinimapIconProvider iconProvider() {
        return minimap.iconProvider();
    }

    public MinimapWorldRendererProvider worldRendererProvider() {
        return minimap.worldRendererProvider();
    }

    public MinimapListener minimapListener() {
        return minimap.minimapListener();
    }

    public MinimapBlockListener minimapBlockListener() {
        return minimap.minimapBlockListener();
    }

    public EnomapMenuListener menuListener() {
        return minimap.menuListener();
    }

    public SteerableViewFactory steerableViewFactory() {
        return minimap.steerableViewFactory();
    }

    public MinimapPlayerDatabase playerDataStorage() {
        return minimap.playerDataStorage();
    }

    public MinimapResourcePackBuilder resourcePackBuilder() {
        return minimap.resourcePackBuilder();
    }

    public Minimap getPlayerMinimap(Player player) {
        return minimap.getPlayerMinimap(player);
    }

    public FullscreenMinimap getFullscreenMinimap(Player player) {
        return minimap.getFullscreenMinimap(player);
    }

    public PassengerRewriter getPassengerRewriter(Player player) {
        return minimap.getPassengerRewriter(player);
    }

    public void queueMinimapSave(Minimap playerMinimap) {
        minimap.queueMinimapSave(playerMinimap);
    }

    /**
     * Registers the quest integration at load time only when a plugin named BetonQuest is
     * installed. A RuntimeException or LinkageError (such as a class mismatch with the installed
     * version) is logged and the field reset to null, so onEnable skips start and onDisable skips
     * close.
     */
    @Override
    public void onLoad() {
        if (Bukkit.getPluginManager().getPlugin("BetonQuest") != null) {
            try {
                betonQuest = new HudBetonQuest(this);
                betonQuest.register();
            } catch (RuntimeException | LinkageError exception) {
                getLogger().log(Level.SEVERE, "Cannot prepare optional BetonQuest integration", exception);
                betonQuest = null;
            }
        }
    }

    public DungeonPartyBridge dungeons() {
        return dungeons;
    }

    @Override
    public void onEnable() {
        // Set before anything else so components constructed below can already reach the plugin
        // through getInstance.
        INSTANCE = this;
        access = new AccessManager(this);
        // Order matters: the bundled config is written if absent, ensureConfigDefaults then
        // patches the file on disk, and reloadConfig reads that patched file; reading first would
        // leave getConfig without the merged keys.
        saveDefaultConfig();
        ensureConfigDefaults();
        reloadConfig();
        // The flag defaults to true, so the warning bridge is installed unless the config
        // explicitly turns it off.
        if (getConfig().getBoolean("integrations.betonquest.suppress-expected-version-warnings", true))
            betonQuestWarnings = BetonQuestWarningBridge.install(this);
        // Checked before any copying, so it reflects the data folder as it was found at startup.
        boolean defaultsMissing = areDefaultFilesMissing();
        boolean forceSync = getConfig().getBoolean("force-sync-default-files", false);
        boolean forceResetPlayers = getConfig().getBoolean("force-reset-player-hud-state", false);
        boolean generatedDefaults = false;
        // A forced sync takes priority over normal generation. Otherwise defaults are copied when
        // a required file is missing or the generate flag is true; on a fresh install the flag is
        // absent, reads true, copies, and is then saved as false, so later starts only copy again
        // if a required file disappears.
        if (forceSync) {
            try {
                syncManagedDefaults();
                generatedDefaults = true;
            } catch (IOException exception) {
                getLogger().log(Level.SEVERE, "Failed to sync default files.", exception);
            }
        } else if (defaultsMissing || getConfig().getBoolean("generate-default-files", true)) {
            try {
                ResourceCopier.copyDirectoryFromJar(this, "default", getDataFolder().toPath());
                generatedDefaults = true;
            } catch (IOException exception) {
                getLogger().log(Level.SEVERE, "Failed to generate default files.", exception);
            }
        }
        // Same pattern as the defaults: the unicode folder is copied while the flag is unset or
        // true, and a failed copy leaves the flag untouched.
        boolean generatedUnicode = false;
        if (getConfig().getBoolean("generate-unicode-files", true)) {
            try {
                ResourceCopier.copyDirectoryFromJar(this, "unicode", getDataFolder().toPath());
                generatedUnicode = true;
            } catch (IOException exception) {
                getLogger().log(Level.SEVERE, "Failed to generate unicode files.", exception);
            }
        }
        // Flags are switched off only after a successful copy, so a failed copy is retried on the
        // next start.
        if (generatedDefaults) getConfig().set("generate-default-files", false);
        if (generatedUnicode) getConfig().set("generate-unicode-files", false);
        // After a forced sync, an absent or empty layout.default list is filled with the corners
        // layout id so some layout stays active.
        if (forceSync) {
            List<?> layoutDefaults = getConfig().getList("layout.default");
            if (layoutDefaults == null || layoutDefaults.isEmpty()) {
                getConfig().set("layout.default", List.of("enorialscorehud-corners-layout"));
            }
        }
        // Writes the in-memory config back only when one of the steps above changed it.
        if (generatedDefaults || generatedUnicode || forceSync) saveConfig();
        // Created before reloadAll, which reloads the queue only when it is non-null.
        packBuildQueue = new PackBuildQueue(this);
        packComposition.start();
        // Runs the file migrations once before the first reload; reloadAll runs them again, and
        // reloadAll() with no argument also requests a pack build.
        ensureCoreHudExtras();
        reloadAll();
        // Started only after the first reload, once the managers have loaded their data.
        packManager.generated().start();
        clientProfiles = new ClientProfiles(this);
        singlePack = new SinglePackDelivery(this);
        PackHostingSetup.initialize(this);
        // Runs after reloadAll has loaded storage, so the reset applies to freshly loaded state.
        if (forceResetPlayers) storageManager.resetHudStateForAllPlayers();
        hudCommand = new DalsalioHUDCommand(this);
        menu = new HudMenu(this);
        prompts = new SocialPrompts(this);
        // A journal read failure is logged and trades stays null; trades() then returns null and
        // onDisable skips closing it.
        try {
            trades = new TradeService(this);
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Trading unavailable: cannot read transaction journals", exception);
        }
        EnohudCommand enohudCommand = new EnohudCommand(this);
        // One object serves as both executor and tab completer for the enohud command.
        getCommand("enohud").setExecutor(enohudCommand);
        getCommand("enohud").setTabCompleter(enohudCommand);
        renderManager = new RenderManager(this);
        // The renderer is started here but players are attached only at the end, after the party,
        // minimap and GPS subsystems exist.
        renderManager.start();
        packLoadGuard = new PackLoadGuard(this);
        vanillaBars = new VanillaBars(this);
        vanillaEffectIcons = VanillaEffectIcons.start(this);
        // Each subsystem is constructed and enabled before the next; gps must exist before its API
        // command is bound below.
        party = new DalsalioPartyPlugin(this);
        party.onEnable();
        dungeons = new DungeonPartyBridge(this);
        minimap = new DalsalioMinimap(this);
        minimap.onEnable();
        gps = new DalsalioGpsPlugin(this);
        gps.onEnable();
        waystoneTravel = new WaystoneTravel(this);
        api = new HudApiService(this);
        // Starts only if the registration in onLoad succeeded and left the field non-null.
        if (betonQuest != null) betonQuest.start();
        getCommand("gpsapi").setExecutor(gps.apiCommand());
        getCommand("gpsapi").setTabCompleter(gps.apiCommand());
        PartyMapTracker partyTracker = new PartyMapTracker(this);
        // Runs the party map tracker on the main thread every tick, starting one tick from now.
        Bukkit.getScheduler().runTaskTimer(this, partyTracker, 1L, 1L);
        // Players already online when the plugin enables, such as after a reload, fire no join
        // event, so they are attached to the renderer and passed to the avatar manager here.
        for (Player player : Bukkit.getOnlinePlayers()) {
            renderManager.attach(player);
            avatarManager.handleJoin(player);
        }
        getLogger().info("Dalsalio HUD " + getDescription().getVersion());
    }

    /**
     * Closes services one by one, each behind a null check so services that onEnable never created
     * are skipped; ResourcePackHost is closed through its static method with no check.
     */
    @Override
    public void onDisable() {
        if (singlePack != null) singlePack.close();
        if (avatarManager != null) avatarManager.close();
        if (trades != null) trades.close();
        if (prompts != null) prompts.close();
        if (betonQuestWarnings != null) betonQuestWarnings.close();
        if (access != null) access.close();
        if (packBuildQueue != null) packBuildQueue.close();
        if (packManager != null) packManager.close();
        if (vanillaBars != null) vanillaBars.close();
        if (packLoadGuard != null) packLoadGuard.close();
        if (betonQuest != null) betonQuest.close();
        if (dungeons != null) dungeons.close();
        if (api != null) api.close();
        ResourcePackHost.close();
        if (menu != null) menu.close();
        if (gps != null) gps.onDisable();
        if (minimap != null) minimap.onDisable();
        if (party != null) party.onDisable();
        // Nulled after closing so a second disable does not close the effect icons twice.
        if (vanillaEffectIcons != null) {
            vanillaEffectIcons.close();
            vanillaEffectIcons = null;
        }
        // The renderer is stopped near the end, after the party, minimap and GPS subsystems are
        // disabled.
        if (renderManager != null) renderManager.stop();
        if (clientProfiles != null) clientProfiles.close();
    }

    /**
     * Full reload that also requests a pack build.
     */
    public void reloadAll() {
        reloadAll(true);
    }

    /**
     * Runs under stateLock in a fixed order: config defaults and extra files are patched on disk
     * first, then reloadConfig reads them, then each manager reloads from the fresh config. With
     * rebuildPack false the managers reload but no pack build is requested.
     */
    public void reloadAll(boolean rebuildPack) {
        synchronized (stateLock) {
            ensureConfigDefaults();
            ensureCoreHudExtras();
            reloadConfig();
            if (packBuildQueue != null) packBuildQueue.reload();
            assetManager.reload(this);
            fontManager.reload(this);
            layoutManager.reload(this);
            popupManager.reload(this);
            displayManager.reload(this);
            fontDefinitionManager.reload(this);
            languageManager.reload(this);
            listenerManager.reload(this);
            storageManager.reload();
            avatarManager.reload();
            // Recreates the pack manager if it has been cleared, so requestBuild always has a
            // target.
            if (packManager == null) packManager = new PackManager(this);
            if (rebuildPack) packManager.requestBuild();
        }
    }

    /**
     * Brings the data folder's HUD files up to the jar's defaults; every step shares one
     * IOException handler, so a failure at any step logs and skips all later steps until the next
     * call.
     */
    private void ensureCoreHudExtras() {
        try {
            PlayerPortraitAlignment.migrate(new File(getDataFolder(), "assets/hud/player-panel.yml"));
            // Defaults to true; when false, the sections named below are overwritten with the jar
            // defaults on every call, discarding user edits.
            boolean preserveUserLayout = getConfig().getBoolean("preserve-user-layout-edits", true);
            File dataFolder = getDataFolder();
            File layoutFile = new File(dataFolder, "layout/default-layouts.yml");
            // Adds missing top-level layouts, then missing elements of one layout, then strips
            // legacy corner ids; removal comes last so corner ids copied in with a missing
            // top-level layout are stripped too.
            mergeMissingTopLevel("default/layout/default-layouts.yml", layoutFile);
            mergeMissingLayoutElements("default/layout/default-layouts.yml", layoutFile, "enorialshud-livefix-layout");
            removeLegacyCornerDuplicates(layoutFile);
            mergeMissingTopLevel("default/assets/hud/corehud-extras.yml",
                new File(dataFolder, "assets/hud/corehud-extras.yml"));
            // Copied first so the migration on the next line has a file to read when none existed.
            copyMissingResource("default/assets/hud/enorialshud-hud.yml",
                new File(dataFolder, "assets/hud/enorialshud-hud.yml"));
            migrateTargetHealthPosition(new File(dataFolder, "assets/hud/enorialshud-hud.yml"));
            migratePartyPortraitDepth(new File(dataFolder, "assets/hud/party-panel.yml"));
            if (!preserveUserLayout) {
                File hudFile = new File(dataFolder, "assets/hud/enorialshud-hud.yml");
                overwriteTopLevelSection("default/assets/hud/enorialshud-hud.yml", hudFile, "event-info");
                overwriteTopLevelSection("default/assets/hud/enorialshud-hud.yml", hudFile, "target-frame");
            }
            mergeMissingTopLevel("default/assets/hud/corehud-corners.yml",
                new File(dataFolder, "assets/hud/corehud-corners.yml"));
            // When edits are not preserved, the target-frame element is reset to its default and
            // then moved so it is the last key in its layout's elements.
            if (!preserveUserLayout) {
                overwriteLayoutElement("default/layout/default-layouts.yml", layoutFile,
                    "enorialshud-livefix-layout", "target-frame");
                moveLayoutElementToEnd(layoutFile, "enorialshud-livefix-layout", "target-frame");
            }
            copyMissingResource("default/textures/assets/enorialshud/icon_armor.png",
                new File(dataFolder, "textures/assets/enorialshud/icon_armor.png"));
            copyMissingResource("default/textures/assets/enorialshud/icon_buff.png",
                new File(dataFolder, "textures/assets/enorialshud/icon_buff.png"));
            // Copies the bundled dalsalio pack assets on every call, not just when files are
            // missing.
            ensureSpellGuiPackAssets(dataFolder);
            // The schema marker file records which revision of the menu assets was last written.
            Path referenceMenuSchema = dataFolder.toPath().resolve("reference-menu-schema.txt");
            // Any content other than the exact marker string, or a missing file, reruns the block;
            // the marker is written last, so a failure partway through leaves the old marker and
            // the block runs again next time.
            if (!Files.exists(referenceMenuSchema)
                || !Files.readString(referenceMenuSchema).equals("target-portraits-14")) {
                for (String folder : List.of("font", "textures")) ResourceCopier.syncDirectoryFromJar(this,
                    "default/pack/assets/dalsalio/" + folder + "/menu/ref",
                    dataFolder.toPath().resolve("pack/assets/dalsalio/" + folder + "/menu/ref"), false);
                ResourceCopier.copyDirectoryFromJar(this, "default/pack/assets/minecraft/lang",
                    dataFolder.toPath().resolve("pack/assets/minecraft/lang"));
                // Blank out the inventory title in every language file.
                try (var files = Files.list(dataFolder.toPath().resolve("pack/assets/minecraft/lang"))) {
                    // Only .json files are touched; each is parsed, given an empty inventory title
                    // entry, and written back with toString, so its original formatting is not
                    // kept.
                    for (Path file : files.filter(path -> path.toString().endsWith(".json")).toList()) {
                        JsonObject lang = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                        lang.addProperty("container.inventory", "");
                        Files.writeString(file, lang.toString());
                    }
                }
                ResourceCopier.syncDirectoryFromJar(this, "default/pack/assets/dalsalio/items/menu",
                    dataFolder.toPath().resolve("pack/assets/dalsalio/items/menu"), false);
                ResourceCopier.syncDirectoryFromJar(this, "default/pack/assets/dalsalio/models/item/menu",
                    dataFolder.toPath().resolve("pack/assets/dalsalio/models/item/menu"), false);
                Files.writeString(referenceMenuSchema, "target-portraits-14");
            }
            // Has its own marker file and is checked on every call.
            ensureGps3dAssets(dataFolder);
            GpsEqualFields.install(this);
            // These target panel files are copied only where absent, so existing edits survive.
            for (String targetResource : List.of("layout/target-panel.yml", "assets/hud/target-panel.yml",
                "assets/font/target-heads.yml", "textures/assets/enorialshud/combat_target_frame.png",
                "textures/assets/enorialshud/combat_target_health.png",
                "textures/assets/enorialshud/target_heads.png"))
                copyMissingResource("default/" + targetResource, new File(dataFolder, targetResource));
            Path hudArtworkSchema = dataFolder.toPath().resolve("hud-artwork-schema.txt");
            // Unlike the copy above, this block replaces the listed artwork even if present, once
            // per marker value.
            if (!Files.exists(hudArtworkSchema)
                || !Files.readString(hudArtworkSchema).equals("portraits-bust-17")) {
                for (String artwork : List.of("layout/target-panel.yml", "assets/font/target-heads.yml",
                    "textures/assets/enorialshud/combat_target_frame.png",
                    "textures/assets/enorialshud/target_heads.png",
                    "textures/assets/enorialshud/player_frame.png",
                    "textures/assets/enorialshud/player_frame_compact.png")) {
                    try (InputStream input = getResource("default/" + artwork)) {
                        // A missing bundled file throws, which aborts the rest of
                        // ensureCoreHudExtras and leaves the marker unwritten, so the copy is
                        // retried.
                        if (input == null) throw new IOException("Missing HUD artwork: " + artwork);
                        Path target = dataFolder.toPath().resolve(artwork);
                        Files.createDirectories(target.getParent());
                        Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                // Obsolete artwork is cleaned before the marker is written, so a failed cleanup
                // also reruns the block.
                ObsoleteArtwork.clean(this);
                Files.writeString(hudArtworkSchema, "portraits-bust-17");
            }
            TargetPortraits.install(this);
            // These sprites are overwritten on every call; unlike the artwork loop, a resource
            // missing from the jar is skipped silently.
            for (String icon : List.of("air", "air_bursting", "air_empty", "armor_empty", "armor_half",
                "armor_full")) {
                String resourcePath = "pack/assets/minecraft/textures/gui/sprites/hud/" + icon + ".png";
                try (InputStream input = getResource("default/" + resourcePath)) {
                    if (input == null) continue;
                    Path target = dataFolder.toPath().resolve(resourcePath);
                    Files.createDirectories(target.getParent());
                    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Failed to ensure CoreHUD extra files.", exception);
        }
    }

    /**
     * Runs once per marker value: replaces the listed font, texture and shader files, patches the
     * GPS panel's arrow layers, and removes the old arrow font block; a missing bundled asset
     * throws before the marker is written, so the next call retries.
     */
    private void ensureGps3dAssets(File dataFolder) throws IOException {
        Path schema = dataFolder.toPath().resolve("gps-3d-schema.txt");
        if (Files.exists(schema) && Files.readString(schema).equals("gps-3d-2")) return;
        for (String asset : List.of("assets/font/gps-gyro.yml", "textures/assets/enorialshud/gps_pose.png",
            "pack/assets/minecraft/shaders/core/text.vsh", "pack/assets/minecraft/shaders/core/text.fsh",
            "pack/assets/minecraft/shaders/include/gps3d/vertex_main.glsl",
            "pack/assets/minecraft/shaders/include/gps3d/model.glsl",
            "pack/assets/minecraft/shaders/include/guiminimap/vertex_main.glsl")) {
            try (InputStream input = getResource("default/" + asset)) {
                if (input == null) throw new IOException("Missing GPS 3D resource: " + asset);
                Path target = dataFolder.toPath().resolve(asset);
                Files.createDirectories(target.getParent());
                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        File panel = new File(dataFolder, "assets/hud/gps-panel.yml");
        copyMissingResource("default/assets/hud/gps-panel.yml", panel);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(panel);
        for (String variant : List.of("gps", "gps-compact")) {
            String path = variant + ".layers.arrow";
            // True when the arrow layer does not yet use the gyro font; the offset shift below
            // only happens on that first switch, so repeated runs never compound it.
            boolean previous = !config.getString(path + ".font", "").equals("gps-gyro");
            config.set(path + ".font", "gps-gyro");
            if (previous) {
                // Shifts each offset by -2, starting from 7 and 6 when unset: an unset arrow ends
                // at x 5 and y 4, while an x of 10 becomes 8.
                config.set(path + ".offset.x", config.getInt(path + ".offset.x", 7) - 2);
                config.set(path + ".offset.y", config.getInt(path + ".offset.y", 6) - 2);
            }
        }
        // Saved on every run of this method, even when neither variant needed a change.
        config.save(panel);
        File oldArrows = new File(dataFolder, "assets/font/hud-modern.yml");
        // Removes the first top-level gps-arrows block: the match starts at a line beginning with
        // that key and runs lazily to the next line starting with a top-level key of letters,
        // digits, underscores or hyphens followed by a colon, or to the end of the file.
        if (oldArrows.exists())
            Files.writeString(oldArrows.toPath(), Files.readString(oldArrows.toPath()).replaceFirst(
                "(?ms)^gps-arrows:\\r?\\n.*?(?=^[A-Za-z0-9_-]+:|\\z)", ""));
        Files.writeString(schema, "gps-3d-2");
    }

    /**
     * Copies the jar's dalsalio pack asset folder into the matching pack path under the data
     * folder.
     */
    private void ensureSpellGuiPackAssets(File dataFolder) throws IOException {
        ResourceCopier.copyDirectoryFromJar(this, "default/pack/assets/dalsalio",
            dataFolder.toPath().resolve("pack").resolve("assets").resolve("dalsalio"));
    }

    /**
     * Checks 24 rows (three sizes times indices 0 to 7), for example party-row-small-0. When head
     * z is 4 or 2, frame z is 1 and health z is 2, head z becomes 0; the -1 defaults mean a row
     * with a missing key never matches, and once head z is 0 the row no longer matches, so reruns
     * change nothing.
     */
    private void migratePartyPortraitDepth(File file) throws IOException {
        if (!file.isFile()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        boolean changed = false;
        for (String size : List.of("small", "medium", "large")) for (int index = 0; index < 8; index++) {
            String base = "party-row-" + size + "-" + index + ".layers.";
            if ((config.getDouble(base + "head.offset.z", -1D) == 4D
                || config.getDouble(base + "head.offset.z", -1D) == 2D)
                && config.getDouble(base + "frame.offset.z", -1D) == 1D
                && config.getDouble(base + "health.offset.z", -1D) == 2D) {
                config.set(base + "head.offset.z", 0);
                changed = true;
            }
        }
        if (changed) config.save(file);
    }

    /**
     * Migrates only the exact triple of health offsets 24, 10 and 12, setting the health text to y
     * 13 and z 8; afterwards y is 13 so the check fails and the file is not rewritten. A missing
     * file loads as empty, every lookup returns -1, and nothing is saved.
     */
    private void migrateTargetHealthPosition(File file) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        String base = "target-frame.layers.";
        if (config.getInt(base + "target-health.offset.y", -1) == 24
            && config.getInt(base + "target-health-background.offset.y", -1) == 10
            && config.getInt(base + "target-health-fill.offset.y", -1) == 12) {
            config.set(base + "target-health.offset.y", 13);
            config.set(base + "target-health.offset.z", 8);
            config.save(file);
        }
    }

    /**
     * Patches config.yml on disk: sets the build concurrency to 1 when unset, deletes three
     * removed keys, and merges missing keys of six sections from the bundled config. Resource pack
     * setup runs first even when config.yml is absent, and any exception is only logged as a
     * warning so enabling continues.
     */
    private void ensureConfigDefaults() {
        try {
            ServerResourcePacks.initialize(getDataFolder().toPath());
            File configFile = new File(getDataFolder(), "config.yml");
            // Returns without changes when there is no config file or, below, no bundled defaults
            // to compare against.
            if (!configFile.exists()) return;
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            YamlConfiguration defaults;
            try (InputStream input = getResource("default/config.yml")) {
                if (input == null) return;
                defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(input));
            }
            boolean changed = false;
            if (!config.isSet("pack-build.max-concurrent-builds")) {
                config.set("pack-build.max-concurrent-builds", 1);
                changed = true;
            }
            for (String key : List.of("allow-player-move", "pack-build.rebuild-on-move",
                "pack-build.async")) {
                if (config.isSet(key)) {
                    // Setting a key to null removes it, so these three keys are deleted whenever
                    // present.
                    config.set(key, null);
                    changed = true;
                }
            }
            changed |= mergeMissingSectionKeys(config, defaults, "upload.github");
            changed |= mergeMissingSectionKeys(config, defaults, "avatars.cleanup");
            changed |= mergeMissingSectionKeys(config, defaults, "avatars.name-lookup");
            changed |= mergeMissingSectionKeys(config, defaults, "server-resource-packs");
            changed |= mergeMissingSectionKeys(config, defaults, "social");
            changed |= mergeMissingSectionKeys(config, defaults, "trading");
            // The file is rewritten only when at least one step changed something.
            if (changed) config.save(configFile);
        } catch (Exception exception) {
            getLogger().log(Level.WARNING, "Failed to ensure config defaults.", exception);
        }
    }

    /**
     * Copies keys from a defaults section without replacing any user value. An absent section is
     * copied whole; for a present one every nested key path is walked and only unset paths are
     * filled. For example, with user social.enabled and defaults social.enabled and
     * social.cooldown, only cooldown is added. A blank path, a section missing from the defaults,
     * or a default that is a plain value with the user key already set returns false.
     */
    private boolean mergeMissingSectionKeys(YamlConfiguration config, YamlConfiguration defaults,
        String sectionPath) {
        if (sectionPath == null || sectionPath.isBlank() || !defaults.isSet(sectionPath)) return false;
        if (!config.isSet(sectionPath)) {
            config.set(sectionPath, defaults.get(sectionPath));
            return true;
        }
        if (!defaults.isConfigurationSection(sectionPath)) return false;
        ConfigurationSection section = defaults.getConfigurationSection(sectionPath);
        boolean changed = false;
        for (String key : section.getKeys(true)) {
            String path = sectionPath + "." + key;
            if (!config.isSet(path)) {
                config.set(path, defaults.get(path));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Used only for a forced sync: syncs six managed folders from the jar with the flag set to
     * true; the first failure propagates, skipping the remaining folders, and onEnable logs it.
     */
    private void syncManagedDefaults() throws IOException {
        Path dataFolder = getDataFolder().toPath();
        ResourceCopier.syncDirectoryFromJar(this, "default/pack", dataFolder.resolve("pack"), true);
        ResourceCopier.syncDirectoryFromJar(this, "default/assets", dataFolder.resolve("assets"), true);
        ResourceCopier.syncDirectoryFromJar(this, "default/layout", dataFolder.resolve("layout"), true);
        ResourceCopier.syncDirectoryFromJar(this, "default/textures", dataFolder.resolve("textures"), true);
        ResourceCopier.syncDirectoryFromJar(this, "default/popup", dataFolder.resolve("popup"), true);
        ResourceCopier.syncDirectoryFromJar(this, "default/listeners", dataFolder.resolve("listeners"), true);
    }

    /**
     * Never overwrites: an existing target or a resource missing from the jar returns silently;
     * otherwise parent folders are created and the resource copied.
     */
    private void copyMissingResource(String resourcePath, File targetFile) throws IOException {
        if (targetFile.exists()) return;
        InputStream inputStream = getResource(resourcePath);
        if (inputStream == null) return;
        Files.createDirectories(targetFile.toPath().getParent());
        try (InputStream stream = inputStream) {
            Files.copy(stream, targetFile.toPath());
        }
    }

    /**
     * A missing file receives the full bundled copy; otherwise only absent top-level keys are
     * added with their whole default subtree, leaving existing keys untouched even when their
     * nested content differs from the defaults.
     */
    private void mergeMissingTopLevel(String resourcePath, File targetFile) throws IOException {
        if (!targetFile.exists()) {
            copyMissingResource(resourcePath, targetFile);
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(targetFile);
        YamlConfiguration defaults;
        try (InputStream input = getResource(resourcePath)) {
            if (input == null) return;
            defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(input));
        }
        boolean changed = false;
        for (String key : defaults.getKeys(false)) if (!config.isSet(key)) {
            config.set(key, defaults.get(key));
            changed = true;
        }
        if (changed) config.save(targetFile);
    }

    /**
     * Replaces one top-level section with the bundled default and saves only when Objects.equals
     * reports a difference; a missing file or a section absent from the defaults leaves everything
     * as is.
     */
    private void overwriteTopLevelSection(String resourcePath, File targetFile, String section)
            throws IOException {
        if (!targetFile.exists()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(targetFile);
        YamlConfiguration defaults;
        try (InputStream input = getResource(resourcePath)) {
            if (input == null) return;
            defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(input));
        }
        if (!defaults.isSet(section)) return;
        Object defaultValue = defaults.get(section);
        if (Objects.equals(config.get(section), defaultValue)) return;
        config.set(section, defaultValue);
        config.save(targetFile);
    }

    /**
     * Adds element ids that the bundled layout has but the user's layout lacks, leaving existing
     * elements untouched; nothing happens unless both files have an elements section for that
     * layout.
     */
    private void mergeMissingLayoutElements(String resourcePath, File targetFile, String layoutId)
            throws IOException {
        if (!targetFile.exists()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(targetFile);
        YamlConfiguration defaults;
        try (InputStream input = getResource(resourcePath)) {
            if (input == null) return;
            defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(input));
        }
        String defaultsPath = layoutId + ".elements";
        if (!defaults.isConfigurationSection(defaultsPath)
            || !config.isConfigurationSection(layoutId + ".elements")) return;
        boolean changed = false;
        for (String elementId : defaults.getConfigurationSection(defaultsPath).getKeys(false)) {
            String path = layoutId + ".elements." + elementId;
            if (config.isSet(path)) continue;
            config.set(path, defaults.get(defaultsPath + "." + elementId));
            changed = true;
        }
        if (changed) config.save(targetFile);
    }

    /**
     * Replaces a single layout element with its bundled default when the two differ; a missing
     * file or an element absent from the defaults is left alone.
     */
    private void overwriteLayoutElement(String resourcePath, File targetFile, String layoutId,
            String elementId) throws IOException {
        if (!targetFile.exists()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(targetFile);
        YamlConfiguration defaults;
        try (InputStream input = getResource(resourcePath)) {
            if (input == null) return;
            defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(input));
        }
        String defaultPath = layoutId + ".elements." + elementId;
        String targetPath = layoutId + ".elements." + elementId;
        if (!defaults.isSet(defaultPath)) return;
        Object defaultValue = defaults.get(defaultPath);
        if (Objects.equals(config.get(targetPath), defaultValue)) return;
        config.set(targetPath, defaultValue);
        config.save(targetFile);
    }

    /**
     * Rebuilds the elements section so the given element comes last: the other entries are
     * collected in their current order, the element is appended, the section is cleared and every
     * entry re-set. For example, a, target-frame, b becomes a, b, target-frame; the file is saved
     * whenever the element exists.
     */
    private void moveLayoutElementToEnd(File targetFile, String layoutId, String elementId) throws IOException {
        if (!targetFile.exists()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(targetFile);
        String elementsPath = layoutId + ".elements";
        String elementPath = elementsPath + "." + elementId;
        if (!config.isConfigurationSection(elementsPath) || !config.isSet(elementPath)) return;
        ConfigurationSection elements = config.getConfigurationSection(elementsPath);
        if (elements == null) return;
        LinkedHashMap<String, Object> ordered = new LinkedHashMap<>();
        Object elementValue = elements.get(elementId);
        for (String key : elements.getKeys(false)) if (!elementId.equals(key)) ordered.put(key, elements.get(key));
        ordered.put(elementId, elementValue);
        config.set(elementsPath, null);
        for (var entry : ordered.entrySet()) config.set(elementsPath + "." + entry.getKey(), entry.getValue());
        config.save(targetFile);
    }

    /**
     * Deletes the 19 listed corner element ids from the corners layout, and saves only if at least
     * one was present.
     */
    private void removeLegacyCornerDuplicates(File targetFile) throws IOException {
        if (!targetFile.exists()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(targetFile);
        String root = "enorialscorehud-corners-layout.elements.";
        String[] corners = { "corner-tl-text", "corner-tr-panel", "corner-tr-icon", "corner-tr-health",
            "corner-tr-mana", "corner-tr-hunger", "corner-tr-text", "corner-bl-panel", "corner-bl-icon",
            "corner-bl-health", "corner-bl-mana", "corner-bl-hunger", "corner-bl-text", "corner-br-panel",
            "corner-br-icon", "corner-br-health", "corner-br-mana", "corner-br-hunger", "corner-br-text" };
        boolean changed = false;
        for (String id : corners) if (config.isSet(root + id)) {
            config.set(root + id, null);
            changed = true;
        }
        if (changed) config.save(targetFile);
    }

    public AssetManager assets() {
        return assetManager;
    }

    public ConditionManager conditions() {
        return conditionManager;
    }

    public LayoutManager layouts() {
        return layoutManager;
    }

    public FontManager fonts() {
        return fontManager;
    }

    public PopupManager popups() {
        return popupManager;
    }

    public DisplayManager displays() {
        return displayManager;
    }

    public FontDefinitionManager fontDefinitions() {
        return fontDefinitionManager;
    }

    public LanguageManager languages() {
        return languageManager;
    }

    public ListenerManager listeners() {
        return listenerManager;
    }

    public PackManager packs() {
        return packManager;
    }

    public StorageManager storage() {
        return storageManager;
    }

    public AvatarManager avatars() {
        return avatarManager;
    }

    public RenderManager renderer() {
        return renderManager;
    }

    /**
     * Callers that read manager state off the main flow should synchronize on this object to avoid
     * racing reloadAll.
     */
    public Object stateLock() {
        return stateLock;
    }

    /**
     * Returns null until onEnable has started.
     */
    public static DalsalioHUD getInstance() {
        return INSTANCE;
    }

    /**
     * reloadConfig inside reloadAll replaces the configuration object, so callers should fetch it
     * again after a reload instead of keeping an old reference.
     */
    public FileConfiguration cfg() {
        return getConfig();
    }

    /**
     * True when any one of four paths is absent; two are checked as files and two must be
     * directories.
     */
    private boolean areDefaultFilesMissing() {
        File dataFolder = getDataFolder();
        return !new File(dataFolder, "pack/pack.mcmeta").exists() || !new File(dataFolder, "assets/hud").isDirectory()
            || !new File(dataFolder, "layout/default-layouts.yml").exists() || !new File(dataFolder, "textures").isDirectory();
    }

    /**
     * Creates an empty file and its parent folders when missing and leaves an existing file
     * untouched; on failure it only logs, so the returned File may point to a path that does not
     * exist.
     */
    public File ensureDataFile(String relativePath) {
        File file = new File(getDataFolder(), relativePath);
        if (!file.exists()) {
            try {
                Files.createDirectories(file.getParentFile().toPath());
                Files.createFile(file.toPath());
            } catch (IOException exception) {
                getLogger().log(Level.SEVERE, "Failed to create data file: " + relativePath, exception);
            }
        }
        return file;
    }
}
