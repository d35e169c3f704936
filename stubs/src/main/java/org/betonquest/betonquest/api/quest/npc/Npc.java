// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.quest.npc;

import java.util.Optional;

import org.bukkit.Location;

public interface Npc<T> {
    T getOriginal();

    Optional<Location> getLocation();
}
