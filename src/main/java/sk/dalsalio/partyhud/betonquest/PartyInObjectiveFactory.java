/*
 * Parses the minimum party size for a PartyInObjective from the instruction and builds the
 * objective with it. Only the first value is read; when it is missing the size is 1, so any party
 * counts.
 */
package sk.dalsalio.partyhud.betonquest;

import java.util.List;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.quest.objective.Objective;
import org.betonquest.betonquest.api.quest.objective.ObjectiveFactory;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;

/**
 * Factory for {@link PartyInObjective} instances.
 */
public final class PartyInObjectiveFactory implements ObjectiveFactory {

    private final DalsalioPartyPlugin plugin;

    public PartyInObjectiveFactory(DalsalioPartyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Objective parseInstruction(Instruction instruction,
                                      ObjectiveService service) throws QuestException {
        List<String> values = instruction.getValueParts();
        int minSize = 1;
        if (!values.isEmpty()) {
            try {
                minSize = Integer.parseInt(values.get(0));
            } catch (NumberFormatException exception) {
                // A non-numeric size fails parsing with a QuestException that keeps the
                // NumberFormatException as its cause.
                throw new QuestException("Party size must be a number", exception);
            }
        }
        // Clamped to at least 1, so an argument of 0 or -3 becomes a minimum of one member.
        return new PartyInObjective(instruction, service, plugin, Math.max(1, minSize));
    }
}
