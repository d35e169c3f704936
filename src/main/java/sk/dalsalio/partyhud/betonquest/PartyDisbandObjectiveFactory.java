/*
 * Creates a PartyDisbandObjective for each BetonQuest objective instruction, passing the service
 * and the module through and reading no instruction arguments. The objective listens for disband
 * events itself.
 */
package sk.dalsalio.partyhud.betonquest;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.quest.objective.Objective;
import org.betonquest.betonquest.api.quest.objective.ObjectiveFactory;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;

/**
 * Factory for party disband objectives.
 */
public final class PartyDisbandObjectiveFactory implements ObjectiveFactory {

    private final DalsalioPartyPlugin plugin;

    public PartyDisbandObjectiveFactory(DalsalioPartyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Objective parseInstruction(Instruction instruction,
                                      ObjectiveService service) throws QuestException {
        return new PartyDisbandObjective(instruction, service, plugin);
    }
}
