// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ClickType click;
    private final int whichSlot;
    private final int rawSlot;
    private final Inventory clickedInventory;

    /**
     * Bukkit works out the raw slot and clicked inventory from the view; here both are stored as
     * passed, so they need not match the view.
     */
    public InventoryClickEvent(InventoryView view, Inventory clickedInventory, int slot, int rawSlot,
            ClickType click) {
        super(view);
        this.clickedInventory = clickedInventory;
        this.whichSlot = slot;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public ItemStack getCurrentItem() {
        return clickedInventory == null ? null : clickedInventory.getItem(whichSlot);
    }

    /**
     * Bukkit keeps a stack set for an outside click and returns it from getCurrentItem; here it is
     * dropped.
     */
    public void setCurrentItem(ItemStack stack) {
        if (clickedInventory != null) {
            clickedInventory.setItem(whichSlot, stack);
        }
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public int getSlot() {
        return whichSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
