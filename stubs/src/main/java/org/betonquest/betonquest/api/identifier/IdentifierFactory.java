// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.identifier;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.config.quest.QuestPackage;

@FunctionalInterface
public interface IdentifierFactory<T extends Identifier> {
    T parseIdentifier(QuestPackage source, String input) throws QuestException;
}
