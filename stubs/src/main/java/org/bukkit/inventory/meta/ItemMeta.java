// Stand-in for the Paper server API (org.bukkit.inventory.meta), written from DalsalioHUD's calls.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    String getDisplayName();

    void setDisplayName(String name);

    void lore(List<? extends Component> lore);

    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment ench);

    void addItemFlags(ItemFlag... itemFlags);

    ItemMeta clone();
}
