// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * A player's open window: the top inventory and the player's own. Raw slots number the top inventory first, then
 * the player's main inventory (27 slots) and hotbar (9); the player's own window (crafting) numbers 0 result,
 * 1-4 grid, 5-8 armor, 9-35 main, 36-44 hotbar, 45 off hand.
 */
public final class CraftInventoryView extends InventoryView {
    private final CraftInventory top;
    private final CraftInventoryPlayer bottom;
    private final HumanEntity player;
    private final int windowId;

    public CraftInventoryView(HumanEntity player, CraftInventory top, CraftInventoryPlayer bottom, int windowId) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.windowId = windowId;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    public CraftInventoryPlayer getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return top.getType();
    }

    public Component title() {
        return top.title();
    }

    public int getWindowId() {
        return windowId;
    }

    public int countSlots() {
        return getType() == InventoryType.CRAFTING ? 46 : top.getSize() + 36;
    }

    /** The inventory a raw slot belongs to (null outside the window). */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index within {@link #getInventory(int)} of a raw slot. */
    public int convertSlot(int rawSlot) {
        if (getType() == InventoryType.CRAFTING) {
            if (rawSlot < 5) {
                return rawSlot;
            }
            if (rawSlot < 9) {
                return 39 - (rawSlot - 5);
            }
            if (rawSlot < 36) {
                return rawSlot;
            }
            return rawSlot < 45 ? rawSlot - 36 : 40;
        }
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int slot = rawSlot - top.getSize();
        return slot < 27 ? slot + 9 : slot - 27;
    }
}
