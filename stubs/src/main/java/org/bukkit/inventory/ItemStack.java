// Stand-in for the Paper server API (org.bukkit.inventory), written from DalsalioHUD's calls.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type = Material.AIR;
    private int amount = 0;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this.type = stack.getType();
        this.amount = stack.getAmount();
        if (stack.meta != null) {
            this.meta = stack.meta.clone();
        }
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack == this) {
            return true;
        }
        return type == stack.type && Objects.equals(meta, stack.meta);
    }

    public ItemMeta getItemMeta() {
        return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /**
     * Always stores a clone and returns true, unlike Bukkit, which returns false when the meta
     * does not suit the item's type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    public byte[] serializeAsBytes() {
        return Bukkit.getUnsafe().serializeItem(this);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack itemStack = (ItemStack) super.clone();
            if (meta != null) {
                itemStack.meta = meta.clone();
            }
            return itemStack;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ItemStack stack)) {
            return false;
        }
        return amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + type.hashCode();
        hash = hash * 31 + amount;
        hash = hash * 31 + (meta == null ? 0 : meta.hashCode());
        return hash;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (meta == null ? "" : ", " + meta) + '}';
    }
}
