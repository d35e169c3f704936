// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's inventory: 0-8 hotbar, 9-35 main, 36-39 armor (boots to helmet), 40 off hand. */
public final class CraftInventoryPlayer extends CraftInventory implements PlayerInventory {
    private final HumanEntity owner;
    private int heldSlot;

    public CraftInventoryPlayer(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, Component.text("Inventory"));
        this.owner = owner;
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(40);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        // Only the field changes in this stub, while the real CraftBukkit inventory also sends the
        // new held slot to the player's client.
        heldSlot = slot;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return java.util.Arrays.copyOf(items, 36);
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }
}
