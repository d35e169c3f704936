// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.inventory;

import org.bukkit.inventory.meta.MapMeta;

/** A filled map's meta: the id of the map it shows. */
public final class CraftMetaMap extends CraftMetaItem implements MapMeta {
    private int mapId;

    @Override
    public void setMapId(int id) {
        mapId = id;
    }

    public int getMapId() {
        return mapId;
    }

    @Override
    public CraftMetaMap clone() {
        return (CraftMetaMap) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof CraftMetaMap other && mapId == other.mapId;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + mapId;
    }
}
