// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.feature.journal;

import org.betonquest.betonquest.api.identifier.JournalEntryIdentifier;

public record Pointer(JournalEntryIdentifier pointer, long timestamp) {
}
