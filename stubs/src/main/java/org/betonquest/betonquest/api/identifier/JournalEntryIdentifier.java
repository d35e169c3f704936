// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.identifier;

public interface JournalEntryIdentifier extends Identifier {
}
