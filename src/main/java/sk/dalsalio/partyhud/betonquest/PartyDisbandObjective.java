/*
 * Completes this objective for each profile that holds it when a disbanded party's member list
 * includes that player's UUID and the objective's conditions pass. The constructor registers the
 * instance as a Bukkit listener under the owner plugin, and close unregisters it before the parent
 * closes. No per-player data or properties are kept, so both lookups return empty strings.
 */
package sk.dalsalio.partyhud.betonquest;

import java.util.ArrayList;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;
import sk.dalsalio.partyhud.event.PartyDisbandEvent;

/**
 * Objective that completes for the members of a party when it is disbanded.
 */
public final class PartyDisbandObjective extends DalsalioObjective implements Listener {

    private final DalsalioPartyPlugin plugin;

    public PartyDisbandObjective(Instruction instruction,
                                 ObjectiveService service,
                                 DalsalioPartyPlugin plugin) throws QuestException {
        super(service);
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin.owner());
    }

    @EventHandler
    public void onDisband(PartyDisbandEvent event) {
        // Loops over a snapshot of the keys, so completing an objective, which can change the
        // service's data map, doesn't disturb the loop.
        for (Profile profile : new ArrayList<>(getService().getData().keySet())) {
            if (!containsPlayer(profile) || !event.getMembers().contains(profile.getPlayerUUID())) {
                continue;
            }
            if (checkConditions(profile)) {
                completeObjectiveForPlayer(profile);
            }
        }
    }

    @Override
    public String getDefaultDataInstruction(final Profile profile) {
        return "";
    }

    @Override
    public String getProperty(final String name, final Profile profile) {
        return "";
    }

    @Override
    public void close() {
        // Unregistering first stops disband events from reaching an objective that is being
        // closed.
        HandlerList.unregisterAll(this);
        super.close();
    }
}
