// Stand-in for the Paper server's internals (org.bukkit.craftbukkit.v1_17_R1), written from DalsalioHUD's calls.
package org.bukkit.craftbukkit.v1_17_R1.inventory;

import net.minecraft.world.item.ItemStack;

import org.bukkit.Material;

public final class CraftItemStack {
    private CraftItemStack() {
    }

    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack original) {
        if (original == null || original.getType() == Material.AIR) {
            return ItemStack.b;
        }
        return new ItemStack(original);
    }
}
