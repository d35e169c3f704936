// Stand-in for the Paper server API (org.bukkit.inventory.meta), written from DalsalioHUD's calls.
package org.bukkit.inventory.meta;

public interface MapMeta extends ItemMeta {
    void setMapId(int id);

    @Override
    MapMeta clone();
}
