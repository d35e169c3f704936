// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.profile;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

/** A player's profile: name, id and properties (offline players have no textures). */
public final class CraftPlayerProfile implements PlayerProfile {
    private final String name;
    private final UUID id;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();

    public CraftPlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getId() {
        return id;
    }

    @Override
    public Set<ProfileProperty> getProperties() {
        return properties;
    }
}
