/*
 * Creates a PartyLeaderObjective for each parsed instruction and hands it the plugin, which the
 * objective uses to schedule its polling task and look up parties.
 */
package sk.dalsalio.partyhud.betonquest;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.quest.objective.Objective;
import org.betonquest.betonquest.api.quest.objective.ObjectiveFactory;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;

public final class PartyLeaderObjectiveFactory implements ObjectiveFactory {

    private final DalsalioPartyPlugin plugin;

    public PartyLeaderObjectiveFactory(DalsalioPartyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Objective parseInstruction(Instruction instruction, ObjectiveService objectiveService)
            throws QuestException {
        // Each call builds a fresh objective, which starts its own one-second timer in its
        // constructor.
        return new PartyLeaderObjective(instruction, objectiveService, plugin);
    }
}
