/*
 * Marks a menu inventory with its screen type and page number, so either can be read back from the
 * holder.
 */
package sk.dalsalio.partyhud.ui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class GuiHolder implements InventoryHolder {
  private final GuiType type;
  private final int page;

  public GuiHolder(GuiType type, int page) {
    this.type  = type;
    this.page  = page;
  }

  public GuiType getType() { return type; }
  public int getPage() { return page; }

  @Override
  public Inventory getInventory() {
    // Returns null, because the holder keeps no inventory of its own.
    return null;
  }
}
