// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.instruction.chain;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Argument;

public interface ArgumentChain<T> {
    Argument<T> get() throws QuestException;

    Argument<T> get(String key, T defaultValue) throws QuestException;
}
