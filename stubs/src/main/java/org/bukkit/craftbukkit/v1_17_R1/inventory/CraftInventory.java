// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** An inventory: its slots, holder, type and title. Empty slots hold null. */
public class CraftInventory implements Inventory {
    protected final ItemStack[] items;
    private final InventoryHolder holder;
    private final InventoryType type;
    private final Component title;

    public CraftInventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        if (type == InventoryType.CHEST && (size < 9 || size > 54 || size % 9 != 0)) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots"
                    + " (got " + size + ")");
        }
        this.items = new ItemStack[size];
        this.holder = holder;
        this.type = type;
        this.title = title;
    }

    public InventoryType getType() {
        return type;
    }

    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        int storage = getStorageContents().length;
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = toAdd[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int remaining = item.getAmount();
            for (int slot = 0; slot < storage && remaining > 0; slot++) {
                ItemStack present = items[slot];
                if (present != null && present.isSimilar(item) && present.getAmount() < present.getMaxStackSize()) {
                    // Stacks are capped only by the item's own maximum here; CraftBukkit also caps
                    // them at the inventory's maximum stack size, which setMaxStackSize can lower.
                    int moved = Math.min(remaining, present.getMaxStackSize() - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storage && remaining > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, Math.max(1, item.getMaxStackSize())));
                    items[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    @Override
    public void setStorageContents(ItemStack[] contents) {
        if (contents.length > getStorageContents().length) {
            throw new IllegalArgumentException("Invalid inventory size; expected " + getStorageContents().length
                    + " or less");
        }
        for (int slot = 0; slot < getStorageContents().length; slot++) {
            setItem(slot, slot < contents.length ? contents[slot] : null);
        }
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
