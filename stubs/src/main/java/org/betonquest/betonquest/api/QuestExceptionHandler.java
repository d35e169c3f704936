// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api;

import org.betonquest.betonquest.api.common.function.QuestSupplier;

public interface QuestExceptionHandler {
    <T> T handle(QuestSupplier<T> supplier, T defaultValue);
}
