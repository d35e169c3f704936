// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.kyori.adventure.text.Component;

import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftMetaItem;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Item serialization: type, amount and the meta's name, lore and model data (the stand-in's own format). */
public final class CraftUnsafeValues implements org.bukkit.UnsafeValues {
    @Override
    public byte[] serializeItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Unlike Paper, which writes the item's full NBT, this writes the type name, amount
            // and the toString forms of meta parts, so the bytes are not Paper's format.
            out.writeUTF(item.getType().name());
            out.writeInt(item.getAmount());
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                out.writeUTF(meta.hasDisplayName() ? meta.displayName().toString() : "");
                out.writeInt(meta.hasCustomModelData() ? meta.getCustomModelData() : 0);
                if (meta instanceof CraftMetaItem craft) {
                    for (Component line : craft.lore()) {
                        out.writeUTF(line.toString());
                    }
                }
                out.writeUTF(meta.getPersistentDataContainer().toString());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
