// Stand-in for the Paper server API (org.bukkit.inventory), written from DalsalioHUD's calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    void clear();

    InventoryHolder getHolder();
}
