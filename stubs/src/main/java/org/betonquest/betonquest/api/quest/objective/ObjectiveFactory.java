// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.quest.objective;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;

@FunctionalInterface
public interface ObjectiveFactory {
    Objective parseInstruction(Instruction instruction, ObjectiveService service) throws QuestException;
}
