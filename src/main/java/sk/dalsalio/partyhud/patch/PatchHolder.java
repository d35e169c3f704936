/*
 * Tags an open GUI inventory with its PatchMenu and page number so click handlers can tell which
 * menu and page is shown. It keeps no inventory of its own.
 */
package sk.dalsalio.partyhud.patch;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class PatchHolder implements InventoryHolder {
    private final PatchMenu menu;
    private final int page;

    public PatchHolder(PatchMenu menu, int page) {
        this.menu = menu;
        this.page = page;
    }

    public PatchMenu getMenu() {
        return menu;
    }

    public int getPage() {
        return page;
    }

    @Override
    public Inventory getInventory() {
        // This holder only identifies the menu and page; it holds no inventory.
        throw new UnsupportedOperationException("PatchHolder does not store inventory");
    }
}
