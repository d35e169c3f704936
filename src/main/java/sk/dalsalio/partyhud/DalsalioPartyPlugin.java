/*
 * Wires the party module's services together when the HUD host enables it, registers their event
 * listeners and commands, starts their repeating work, and offers a small API for asking about
 * party membership. onEnable builds the services in dependency order. PartyService comes first
 * because most of the others take it, then the effects, invites and friends. LocatorService
 * follows, and GuiService, HudService and SharedExpService, which reuse earlier pieces, come last.
 * The PlaceholderAPI and BetonQuest integrations are attached only when those plugins are enabled.
 * onDisable stops the invite, placeholder, friend, HUD, locator and mana pieces.
 */
package sk.dalsalio.partyhud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.module.HudModule;
import sk.dalsalio.partyhud.betonquest.BetonQuestHook;
import sk.dalsalio.partyhud.command.MainMenuCommand;
import sk.dalsalio.partyhud.command.PartyCommand;
import sk.dalsalio.partyhud.effects.PartyFX;
import sk.dalsalio.partyhud.friends.FriendPresenceListener;
import sk.dalsalio.partyhud.friends.FriendService;
import sk.dalsalio.partyhud.hud.HudService;
import sk.dalsalio.partyhud.invite.InviteService;
import sk.dalsalio.partyhud.locator.LocatorService;
import sk.dalsalio.partyhud.mana.ManaService;
import sk.dalsalio.partyhud.party.Party;
import sk.dalsalio.partyhud.party.PartyFriendlyFireListener;
import sk.dalsalio.partyhud.party.PartyService;
import sk.dalsalio.partyhud.patch.GuiPatchListener;
import sk.dalsalio.partyhud.sharedexp.SharedExpService;
import sk.dalsalio.partyhud.ui.GuiListener;
import sk.dalsalio.partyhud.ui.GuiService;
import sk.dalsalio.partyhud.util.PapiHook;
import sk.dalsalio.partyhud.util.ServerJoinQuitSilencer;
import sk.dalsalio.partyhud.util.Watermark;

public final class DalsalioPartyPlugin extends HudModule {
    private PartyService partyService;
    private InviteService inviteService;
    private GuiService guiService;
    private ManaService manaService;
    private HudService hudService;
    private FriendService friendService;
    private LocatorService locatorService;
    private PartyCommand partyCommand;
    private SharedExpService sharedExpService;
    private PartyFX partyFX;

    /**
     * Held as Object and cast to PapiHook wherever it is used; it stays null unless PlaceholderAPI
     * was enabled at startup, and the onDisable null check relies on that.
     */
    private Object papiHook;

    public DalsalioPartyPlugin(DalsalioHUD hud) {
        super(hud, "party", "DalsalioParty");
    }

    /**
     * These accessors, like getPartyService, return null until onEnable has built the services.
     */
    public InviteService invites() { return inviteService; }
    public FriendService friends() { return friendService; }
    public PartyCommand command() { return partyCommand; }

    @Override
    public void onEnable() {
        Watermark.touch();
        // Bukkit writes the bundled config only when no config file exists yet, so the key check
        // below may still find the icon missing in an older file.
        saveDefaultConfig();

        // make sure dead icon key exists
        FileConfiguration cfg = getConfig();
        // Adds the dead icon default only when the key is absent, so a value an admin already set
        // is kept, and the file is rewritten only in that case.
        if (!cfg.contains("race.icons.dead")) {
            cfg.set("race.icons.dead", "\uE106");
            saveConfig();
        }

        // Order matters because each constructor receives services built before it: PartyService
        // and PartyFX must exist before InviteService, and LocatorService before GuiService and
        // HudService.
        partyService = new PartyService(owner());
        partyFX = new PartyFX(owner());
        inviteService = new InviteService(owner(), partyService, partyFX);
        friendService = new FriendService(owner());
        // Listeners are registered under the host plugin returned by owner(), not under this
        // module.
        Bukkit.getPluginManager().registerEvents(new FriendPresenceListener(friendService), owner());
        Bukkit.getPluginManager().registerEvents(new PartyFriendlyFireListener(partyService), owner());
        Bukkit.getPluginManager().registerEvents(new ServerJoinQuitSilencer(), owner());

        manaService = new ManaService(owner());

        locatorService = new LocatorService(owner(), partyService);
        guiService = new GuiService(owner(), partyService, inviteService, friendService, locatorService, partyFX);
        hudService = new HudService(owner(), partyService, locatorService);
        sharedExpService = new SharedExpService(owner(), partyService);

        Bukkit.getPluginManager().registerEvents(new GuiListener(guiService), owner());

        Bukkit.getPluginManager().registerEvents(new GuiPatchListener(owner(), guiService, friendService), owner());

        // SharedExpService, HudService, ManaService and LocatorService are also event listeners,
        // so the same instances that hold state receive the events.
        Bukkit.getPluginManager().registerEvents(sharedExpService, owner());

        Bukkit.getPluginManager().registerEvents(hudService, owner());
        Bukkit.getPluginManager().registerEvents(manaService, owner());
        Bukkit.getPluginManager().registerEvents(locatorService, owner());

        // The party command is kept in a field so command() can hand it out; only the menu command
        // gets its executor set here.
        this.partyCommand = new PartyCommand(owner(), partyService, inviteService, friendService, guiService, hudService, partyFX);
        getCommand("menu").setExecutor(new MainMenuCommand(guiService));

        // Starts the HUD, mana, invite-expiry and locator work after all services and listeners
        // are wired.
        hudService.start();
        manaService.start();
        inviteService.startExpiryTask();
        locatorService.start();

        // The placeholder hook is created and registered only when PlaceholderAPI is enabled, and
        // it reads from the party and mana services.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            papiHook = new PapiHook(owner(), partyService, manaService);
            ((PapiHook) papiHook).register();
            getLogger().info("Hooked into PlaceholderAPI.");
        }

        if (Bukkit.getPluginManager().isPluginEnabled("ProtocolLib")) {
            // Only logs the detection; nothing here uses ProtocolLib.
            getLogger().info("ProtocolLib detected (reserved for advanced HUD/pack features). ");
        }

        // Hook into BetonQuest if it's present on the server
        if (Bukkit.getPluginManager().isPluginEnabled("BetonQuest")) {
            // register re-checks that BetonQuest is enabled and catches its own failures, so a
            // mismatched BetonQuest is logged instead of stopping this module from enabling.
            BetonQuestHook.register(this);
        }

        getLogger().info("Party module enabled.");
    }

    @Override
    public void onDisable() {
        // Each step is null-guarded because onEnable may have stopped before building every
        // service.
        if (inviteService != null) inviteService.close();
        if (papiHook != null) ((PapiHook) papiHook).unregister();
        if (friendService != null) friendService.shutdown();
        if (hudService != null) hudService.stop();
        if (locatorService != null) locatorService.stop();
        if (manaService != null) manaService.stop();

        getLogger().info("Party module disabled.");
    }

    public PartyService getPartyService() {
        return partyService;
    }

    /**
     * True only when both ids are non-null and both players are in parties with equal ids. A
     * player with no party gives false, even when compared with itself.
     */
    public boolean areInSameParty(UUID first, UUID second) {
        if (first == null || second == null) {
            return false;
        }
        Optional<Party> firstParty = partyService.getPartyOf(first);
        if (firstParty.isEmpty()) {
            return false;
        }
        Optional<Party> secondParty = partyService.getPartyOf(second);
        return secondParty.isPresent() && firstParty.get().getId().equals(secondParty.get().getId());
    }

    /**
     * Returns a fresh modifiable copy of the party's members, or an immutable empty list for a
     * null id or a player with no party.
     */
    public List<UUID> getPartyMemberIds(UUID playerId) {
        if (playerId == null) {
            return Collections.emptyList();
        }
        Optional<Party> partyOpt = partyService.getPartyOf(playerId);
        if (partyOpt.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(partyOpt.get().getMembers());
    }
}
