// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Llama;

/** A llama or trader llama. */
public final class CraftLlama extends CraftMob implements Llama {
    private volatile boolean tamed;

    public CraftLlama(CraftServer server, EntityType type, Location location) {
        super(server, type, location);
    }

    /**
     * Always CREAMY here; Paper returns each llama's color.
     */
    @Override
    public Color getColor() {
        return Color.CREAMY;
    }

    @Override
    public boolean isTamed() {
        return tamed;
    }

    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }
}
