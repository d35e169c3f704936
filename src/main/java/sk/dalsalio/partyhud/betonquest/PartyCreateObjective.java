/*
 * Completes a BetonQuest objective for the leader of a newly created party by listening for the
 * module's PartyCreateEvent. Each instance registers itself as a Bukkit listener when it is
 * constructed and unregisters in close, so the listener lives exactly as long as the objective.
 */
package sk.dalsalio.partyhud.betonquest;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;
import sk.dalsalio.partyhud.event.PartyCreateEvent;

/**
 * Objective that listens for new party creations.
 */
public final class PartyCreateObjective extends DalsalioObjective implements Listener {

    private final DalsalioPartyPlugin plugin;

    public PartyCreateObjective(Instruction instruction,
                                ObjectiveService service,
                                DalsalioPartyPlugin plugin) throws QuestException {
        super(service);
        this.plugin = plugin;
        // Registered under the host plugin, as the module's other listeners are.
        Bukkit.getPluginManager().registerEvents(this, plugin.owner());
    }

    @EventHandler
    public void onCreate(PartyCreateEvent event) {
        // Only the leader's profile is considered for the creation event.
        Profile profile = profileProvider.getProfile(event.getLeader());
        completeIfActive(profile);
    }

    private void completeIfActive(Profile profile) {
        // Activity is checked first, so conditions are evaluated only for profiles that hold this
        // objective.
        if (!containsPlayer(profile)) {
            return;
        }
        if (checkConditions(profile)) {
            completeObjectiveForPlayer(profile);
        }
    }

    /**
     * No per-profile data is kept, so every profile gets the same default.
     */
    @Override
    public String getDefaultDataInstruction(Profile profile) {
        return "";
    }

    @Override
    public String getProperty(String name, Profile profile) {
        // Every property name resolves to the same fixed value.
        return "";
    }

    @Override
    public void close() {
        // Without unregistering, a discarded instance would keep receiving creation events.
        HandlerList.unregisterAll(this);
        super.close();
    }
}
