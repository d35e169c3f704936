/*
 * Plugs the party module into BetonQuest by registering condition, action and objective factories
 * under enoparty keys in BetonQuest's registries. The single static entry point is called from the
 * module's onEnable once BetonQuest is enabled, and it repeats that check itself. Each factory
 * keeps the module instance so its conditions, actions and objectives can query PartyService when
 * quests run.
 */
package sk.dalsalio.partyhud.betonquest;

import java.util.logging.Level;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.BetonQuestApi;
import org.bukkit.Bukkit;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;

/**
 * Registers BetonQuest conditions, actions and objectives for a loaded {@link DalsalioPartyPlugin}
 * instance. If BetonQuest is not present, calling this method does nothing.
 */
public final class BetonQuestHook {

    /**
     * Private so the class is used only through the static register method.
     */
    private BetonQuestHook() {
    }

    /**
     * Attempt to register BetonQuest integration for the provided plugin.
     *
     * @param plugin the enabled DalsalioParty module
     */
    public static void register(DalsalioPartyPlugin plugin) {
        // A null plugin is ignored the same way as a disabled BetonQuest.
        if (plugin == null || !Bukkit.getPluginManager().isPluginEnabled("BetonQuest")) {
            return;
        }
        try {
            // The BetonQuest singleton and its API are fetched on each call to register.
            BetonQuest betonQuest = BetonQuest.getInstance();
            BetonQuestApi api = betonQuest.getBetonQuestApi();

            // Registers three conditions, three actions and six objectives; enoparty_leader is
            // used twice, but in the separate condition and objective registries.
            api.conditions().registry()
                    .register("enoparty", new PartyInConditionFactory(plugin));
            api.conditions().registry()
                    .register("enoparty_leader", new PartyLeaderConditionFactory(plugin));
            api.conditions().registry()
                    .register("enoparty_same", new PartySameConditionFactory(plugin));
            api.actions().registry()
                    .register("enoparty_message", new PartyMessageActionFactory(plugin));
            // Factories that look up objective identifiers, profiles or objectives also receive
            // the BetonQuest instance.
            api.actions().registry()
                    .register("enoparty_complete_objective", new PartyCompleteObjectiveActionFactory(plugin, betonQuest));
            api.actions().registry()
                    .register("enoparty_run_action", new PartyRunActionFactory(plugin, betonQuest));
            api.objectives().registry()
                    .register("enoparty_in", new PartyInObjectiveFactory(plugin));
            api.objectives().registry()
                    .register("enoparty_leader", new PartyLeaderObjectiveFactory(plugin));
            api.objectives().registry()
                    .register("enoparty_join", new PartyJoinObjectiveFactory(plugin));
            api.objectives().registry()
                    .register("enoparty_leave", new PartyLeaveObjectiveFactory(plugin));
            api.objectives().registry()
                    .register("enoparty_create", new PartyCreateObjectiveFactory(plugin));
            api.objectives().registry()
                    .register("enoparty_disband", new PartyDisbandObjectiveFactory(plugin));

            plugin.getLogger().info("BetonQuest integration for the party module enabled.");
        } catch (Exception | LinkageError e) {
            // LinkageError is caught along with Exception, so missing or changed BetonQuest
            // classes, such as a NoClassDefFoundError, are logged instead of aborting the module's
            // enable.
            plugin.getLogger().log(Level.SEVERE, "Cannot register BetonQuest integration", e);
        }
    }
}
