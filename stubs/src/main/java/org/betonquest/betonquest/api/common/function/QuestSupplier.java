// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.common.function;

import org.betonquest.betonquest.api.QuestException;

@FunctionalInterface
public interface QuestSupplier<T> {
    T get() throws QuestException;
}
