// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.database;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.betonquest.betonquest.api.data.PersistentDataHolder;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.feature.journal.Pointer;
import org.bukkit.configuration.file.YamlConfiguration;

/** A profile's tags, journal entries and objective data, kept in plugins/BetonQuest/players/&lt;uuid&gt;.yml. */
public class PlayerData implements PersistentDataHolder {
    private final Profile profile;
    private final List<Pointer> entries = new ArrayList<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private final Map<String, String> objectives = new LinkedHashMap<>();
    private final File file;

    public PlayerData(Profile profile) {
        this(profile, null);
    }

    public PlayerData(Profile profile, File file) {
        this.profile = profile;
        this.file = file;
    }

    public Profile getProfile() {
        return profile;
    }

    public List<Pointer> getEntries() {
        return entries;
    }

    public Set<String> getTags() {
        return tags;
    }

    /** Objective full id to its data, for the objectives the profile has started. */
    public Map<String, String> getObjectives() {
        return objectives;
    }

    /**
     * This stub writes all of the data to a YAML file only when save is called, and does nothing
     * if no file was given, whereas BetonQuest itself keeps player data in its SQLite or MySQL
     * database.
     */
    public void save() {
        if (file == null) return;
        YamlConfiguration out = new YamlConfiguration();
        out.set("tags", new ArrayList<>(tags));
        for (Pointer pointer : entries) out.set("journal." + pointer.pointer().getFull().replace('.', '/'), pointer.timestamp());
        for (Map.Entry<String, String> objective : objectives.entrySet()) {
            out.set("objectives." + objective.getKey().replace('.', '/'), objective.getValue());
        }
        try {
            file.getParentFile().mkdirs();
            out.save(file);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save " + file, e);
        }
    }
}
