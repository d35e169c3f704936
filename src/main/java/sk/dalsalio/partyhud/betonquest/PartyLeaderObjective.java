/*
 * Completes a BetonQuest objective for players who lead their party, found by polling instead of
 * by events. A repeating scheduler task started in the constructor calls tick() on the main
 * thread. Each tick walks every profile that has data in the objective service and completes the
 * objective for online leaders who pass the conditions. close() cancels that task before
 * delegating to the parent.
 */
package sk.dalsalio.partyhud.betonquest;

import java.util.ArrayList;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;
import sk.dalsalio.partyhud.party.Party;

public final class PartyLeaderObjective extends DalsalioObjective {

    private final DalsalioPartyPlugin plugin;
    private final BukkitTask task;

    public PartyLeaderObjective(Instruction instruction, ObjectiveService objectiveService,
            DalsalioPartyPlugin plugin) throws QuestException {
        super(objectiveService);

        this.plugin = plugin;
        // With an initial delay of 20 ticks and a period of 20 ticks, the first check runs about
        // one second after creation and then once every second.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin.owner(), this::tick, 20L, 20L);
    }

    private void tick() {
        // Iterating over a snapshot of the keys keeps the loop independent of any changes made to
        // the data map while it runs, such as by completing the objective.
        for (Profile profile : new ArrayList<>(getService().getData().keySet())) {
            profile.getOnlineProfile().ifPresent(onlineProfile -> {
                Player player = onlineProfile.getPlayer();
                Party party = plugin.getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
                // Offline profiles are already skipped by ifPresent. The leader test comes first,
                // so containsPlayer and checkConditions run only for current leaders.
                if (party != null && player.getUniqueId().equals(party.getLeader()) && containsPlayer(profile)
                        && checkConditions(profile)) {
                    completeObjectiveForPlayer(profile);
                }
            });
        }
    }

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
        // Cancelling the timer stops further ticks once the objective is closed.
        if (task != null) {
            task.cancel();
        }
        super.close();
    }
}
