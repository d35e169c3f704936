// Stand-in for the Paper server API (org.bukkit.inventory), written from DalsalioHUD's calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
