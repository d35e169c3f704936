// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.inventory;

import java.util.Objects;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/** A player head's meta: the owning player or the profile (with its textures) it shows. */
public final class CraftMetaSkull extends CraftMetaItem implements SkullMeta {
    private PlayerProfile profile;
    private OfflinePlayer owner;

    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    @Override
    public OfflinePlayer getOwningPlayer() {
        return owner;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        // The stub keeps owner and profile apart, so neither setter changes what the other getter
        // returns; the real skull meta stores the owner as its profile.
        this.owner = owner;
        return true;
    }

    @Override
    public CraftMetaSkull clone() {
        return (CraftMetaSkull) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof CraftMetaSkull other && Objects.equals(profile, other.profile)
                && Objects.equals(owner == null ? null : owner.getUniqueId(),
                        other.owner == null ? null : other.owner.getUniqueId());
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(owner == null ? null : owner.getUniqueId());
    }
}
