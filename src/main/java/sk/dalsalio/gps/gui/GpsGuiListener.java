/*
 * Locks the plug-in's own menus against item movement and passes their clicks to the GUI service.
 * A menu is recognised by its top inventory's holder being a GpsGuiService.Holder, whose kind
 * tells the service which menu was clicked.
 */
package sk.dalsalio.gps.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

public final class GpsGuiListener implements Listener {

    private final GpsGuiService guiService;

    public GpsGuiListener(GpsGuiService guiService) {
        this.guiService = guiService;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof GpsGuiService.Holder holder)) {
            return;
        }
        // Cancelled before the slot check, so clicks in the player's own inventory below the menu
        // are blocked too but never handled. Raw slot -999 means outside the window.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player) || event.getRawSlot() < 0 || event.getRawSlot() >= top.getSize()) {
            return;
        }
        guiService.handleClick(player, holder.kind(), event.getRawSlot(), event.getCurrentItem(), event.isShiftClick());
    }
}
