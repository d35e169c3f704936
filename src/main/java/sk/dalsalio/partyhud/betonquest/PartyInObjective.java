/*
 * Polls once per second and completes the objective for any online profile whose party has at
 * least minSize members and whose objective conditions pass. A player therefore meets the goal up
 * to one second after their party reaches the size. The repeating task starts in the constructor
 * and is cancelled in close, so each objective instance owns one timer.
 */
package sk.dalsalio.partyhud.betonquest;

import java.util.ArrayList;
import java.util.Optional;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;
import sk.dalsalio.partyhud.party.Party;

/**
 * Objective that completes when a player belongs to a party with at least the given number of members.
 */
public final class PartyInObjective extends DalsalioObjective {

    private final DalsalioPartyPlugin plugin;
    private final int minSize;
    /**
     * Handle to the repeating check, kept so close can cancel it.
     */
    private final BukkitTask task;

    public PartyInObjective(Instruction instruction,
                            ObjectiveService service,
                            DalsalioPartyPlugin plugin,
                            int minSize) throws QuestException {
        super(service);
        this.plugin = plugin;
        this.minSize = minSize;
        // A 20-tick delay and period, which is one second at the normal rate of 20 ticks per
        // second.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin.owner(), this::tick, 20L, 20L);
    }

    private void tick() {
        // Iterates over a copy of the tracked profiles so completions during the loop cannot
        // disturb the iteration.
        for (Profile profile : new ArrayList<>(getService().getData().keySet())) {
            Optional<OnlineProfile> online = profile.getOnlineProfile();
            // Offline profiles are skipped and checked again on a later tick.
            if (online.isEmpty()) {
                continue;
            }
            OnlineProfile onlineProfile = online.get();
            Player player = onlineProfile.getPlayer();
            Party party = plugin.getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
            if (party == null) {
                continue;
            }
            // With minSize 3, a party of two is skipped on every tick; once a third member joins,
            // the next tick completes the objective.
            if (party.size() < minSize) {
                continue;
            }
            // Party checks come first; only then are activity and the objective's conditions
            // checked.
            if (!containsPlayer(profile)) {
                continue;
            }
            if (!checkConditions(profile)) {
                continue;
            }
            completeObjectiveForPlayer(profile);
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
        // Cancelling stops the polling, which otherwise would keep running after the objective is
        // discarded.
        if (this.task != null) {
            this.task.cancel();
        }
        super.close();
    }
}
