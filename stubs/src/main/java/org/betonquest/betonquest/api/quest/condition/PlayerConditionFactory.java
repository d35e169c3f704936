// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.quest.condition;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;

@FunctionalInterface
public interface PlayerConditionFactory {
    PlayerCondition parsePlayer(Instruction instruction) throws QuestException;
}
