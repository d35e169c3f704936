// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.compass;

import org.betonquest.betonquest.api.instruction.Argument;
import org.betonquest.betonquest.api.text.Text;
import org.bukkit.Location;

public record QuestCompass(Text name, Argument<Location> location) {
}
