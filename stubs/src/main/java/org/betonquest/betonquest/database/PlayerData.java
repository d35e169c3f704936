// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.database;

import java.util.ArrayList;
import java.util.List;

import org.betonquest.betonquest.api.data.PersistentDataHolder;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.feature.journal.Pointer;

public class PlayerData implements PersistentDataHolder {
    private final Profile profile;
    private final List<Pointer> entries = new ArrayList<>();

    public PlayerData(Profile profile) {
        this.profile = profile;
    }

    public List<Pointer> getEntries() {
        return entries;
    }
}
