/*
 * Both handlers check whether the view's top inventory is held by a GuiHolder, and if so they
 * cancel the click or drag before anything else. Only clicks made by a Player inside that top
 * inventory reach handleClick, along with the slot, the click type and the clicked item.
 */
package sk.dalsalio.partyhud.ui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/** Locks GuiService menus and hands their clicks to GuiService; clicks GuiPatchListener already handled stay cancelled. */
public final class GuiListener implements Listener {

    private final GuiService guiService;

    public GuiListener(GuiService guiService) {
        this.guiService = guiService;
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof GuiHolder holder)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Clicks in the player's own inventory below stay cancelled but are not passed on, so
        // handleClick only ever receives top-inventory slots.
        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(e.getView().getTopInventory())) return;
        guiService.handleClick(p, holder, e.getSlot(), e.getClick(), e.getCurrentItem());
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        if (e.getView().getTopInventory().getHolder() instanceof GuiHolder) e.setCancelled(true);
    }
}
