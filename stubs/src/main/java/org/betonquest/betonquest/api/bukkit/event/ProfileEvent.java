// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.bukkit.event;

import org.betonquest.betonquest.api.profile.Profile;
import org.bukkit.event.Event;

public abstract class ProfileEvent extends Event {
    protected final Profile profile;

    protected ProfileEvent(Profile profile, boolean isAsync) {
        super(isAsync);
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }
}
