// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface UnsafeValues {
    byte[] serializeItem(ItemStack item);
}
