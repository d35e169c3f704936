// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.bukkit.event;

import org.betonquest.betonquest.api.profile.Profile;
import org.bukkit.event.HandlerList;

public class PlayerObjectiveChangeEvent extends ProfileEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerObjectiveChangeEvent(Profile profile, boolean isAsync) {
        super(profile, isAsync);
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
