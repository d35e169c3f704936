// Stand-in for the Paper server API (org.bukkit.inventory), written from DalsalioHUD's calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    ItemMeta getItemMeta(Material material);
}
