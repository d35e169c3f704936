// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.service.identifier;

import org.betonquest.betonquest.api.identifier.Identifier;
import org.betonquest.betonquest.api.identifier.IdentifierFactory;

public interface Identifiers {
    <T extends Identifier> IdentifierFactory<T> getFactory(Class<T> type);
}
