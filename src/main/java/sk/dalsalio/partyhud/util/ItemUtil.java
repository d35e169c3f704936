/*
 * Static builders for menu item stacks: named items with optional lore, custom-model-data icons,
 * blank background tiles and player heads.
 */
package sk.dalsalio.partyhud.util;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class ItemUtil {
  private ItemUtil() {}

  public static ItemStack item(Material m, String name, List<String> lore) {
    ItemStack it = new ItemStack(m);
    ItemMeta meta = it.getItemMeta();
    // When the material has no meta, the stack comes back unnamed and without lore.
    if (meta != null) {
      meta.setDisplayName(name);
      if (lore != null) meta.setLore(lore);
      // Hides the attribute, enchantment and dye lines, so only the given name and lore show.
      meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_DYE);
      it.setItemMeta(meta);
    }
    return it;
  }

  public static ItemStack item(Material m, String name, String... lore) {
    // A null varargs array becomes null lore, which leaves the lore unset.
    return item(m, name, lore == null ? null : Arrays.asList(lore));
  }

  public static ItemStack icon(Material base, int modelData, String name, String... lore) {
    // Null and empty names both become a single space, so the icon always gets a display name.
    if (name == null) {
      name = " ";
    } else if (name.isEmpty()) {
      name = " ";
    }
    ItemStack it = new ItemStack(base);
    ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(name);
      if (lore != null) meta.setLore(Arrays.asList(lore));
      // Custom model data lets a resource pack change how the base material looks.
      meta.setCustomModelData(modelData);
      meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_DYE);
      it.setItemMeta(meta);
    }
    return it;
  }

  public static ItemStack icon(int modelData, String name, String... lore) {
    return icon(Material.AMETHYST_SHARD, modelData, name, lore);
  }

  public static ItemStack bgTile(int modelData) {
    // A one-space name gives a tile with no readable label.
    return icon(Material.AMETHYST_SHARD, modelData, " ");
  }

  public static ItemStack playerHead(OfflinePlayer target, String name, String... lore) {
    ItemStack it = new ItemStack(Material.PLAYER_HEAD);
    SkullMeta meta = (SkullMeta) it.getItemMeta();
    if (meta != null) {
      // Unlike the other builders, this one adds no item flags to heads.
      meta.setOwningPlayer(target);
      meta.setDisplayName(name);
      if (lore != null) meta.setLore(Arrays.asList(lore));
      it.setItemMeta(meta);
    }
    return it;
  }
}
