/*
 * Turns a BetonQuest objective instruction into a PartyCreateObjective bound to the party module,
 * reading no arguments from the instruction itself. Each parse yields a new objective, and that
 * objective registers its own event listener, so nothing else has to be wired here.
 */
package sk.dalsalio.partyhud.betonquest;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.quest.objective.Objective;
import org.betonquest.betonquest.api.quest.objective.ObjectiveFactory;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;

/**
 * Factory for objectives that trigger when a player creates a party.
 */
public final class PartyCreateObjectiveFactory implements ObjectiveFactory {

    private final DalsalioPartyPlugin plugin;

    public PartyCreateObjectiveFactory(DalsalioPartyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Objective parseInstruction(Instruction instruction,
                                      ObjectiveService service) throws QuestException {
        return new PartyCreateObjective(instruction, service, plugin);
    }
}
