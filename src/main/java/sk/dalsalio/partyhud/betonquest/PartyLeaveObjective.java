/*
 * Completes a BetonQuest objective for a player when a PartyLeaveEvent fires for them. The
 * constructor registers the instance as a Bukkit listener under plugin.owner(), so events arrive
 * right after construction. close() unregisters it before the parent's close, tying the listener's
 * lifetime to the objective's.
 */
package sk.dalsalio.partyhud.betonquest;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;
import sk.dalsalio.partyhud.event.PartyLeaveEvent;

public final class PartyLeaveObjective extends DalsalioObjective implements Listener {

    private final DalsalioPartyPlugin plugin;

    public PartyLeaveObjective(Instruction instruction, ObjectiveService objectiveService,
            DalsalioPartyPlugin plugin) throws QuestException {
        super(objectiveService);

        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin.owner());
    }

    @EventHandler
    public void onLeave(PartyLeaveEvent event) {
        OnlineProfile profile = profileProvider.getProfile(event.getPlayer());
        // The && short-circuits, so conditions are checked only for profiles that hold this
        // objective.
        if (containsPlayer(profile) && checkConditions(profile)) {
            completeObjectiveForPlayer(profile);
        }
    }

    /**
     * No per-player data is kept; both the data instruction and every property are empty strings.
     */
    @Override
    public String getDefaultDataInstruction(Profile profile) {
        return "";
    }

    @Override
    public String getProperty(String name, Profile profile) {
        return "";
    }

    @Override
    public void close() {
        // Stops onLeave from being called after the objective closes; this runs before
        // super.close().
        HandlerList.unregisterAll(this);
        super.close();
    }
}
