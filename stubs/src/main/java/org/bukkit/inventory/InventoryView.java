// Stand-in for the Paper server API (org.bukkit.inventory), written from DalsalioHUD's calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public abstract class InventoryView {
    public abstract Inventory getTopInventory();

    public abstract HumanEntity getPlayer();

    public abstract InventoryType getType();
}
