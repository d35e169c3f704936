// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

/** Creates the meta that fits a material (player heads get skull meta; air has none). */
public final class CraftItemFactory implements ItemFactory {
    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material == null || material.isAir()) {
            return null;
        }
        if (material == Material.FILLED_MAP) {
            return new CraftMetaMap();
        }
        return material == Material.PLAYER_HEAD ? new CraftMetaSkull() : new CraftMetaItem();
    }
}
