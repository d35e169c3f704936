// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.craftbukkit.v1_17_R1.persistence.CraftPersistentDataContainer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** An item's meta: display name, lore, custom model data, enchantments, flags and persistent data. */
public class CraftMetaItem implements ItemMeta {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component displayName;
    private List<Component> lore = new ArrayList<>();
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private CraftPersistentDataContainer data = new CraftPersistentDataContainer();

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : LEGACY.serialize(displayName);
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name == null ? null : LEGACY.deserialize(name);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? new ArrayList<>() : new ArrayList<>(lore);
    }

    public List<Component> lore() {
        // This never returns null: with no lore this stub gives an empty list, where Paper's
        // lore() gives null.
        return List.copyOf(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = new ArrayList<>();
        if (lore != null) {
            lore.forEach(line -> this.lore.add(LEGACY.deserialize(line)));
        }
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) {
            throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        }
        return customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored here, so any level is stored; the real CraftMetaItem
        // returns false and stores nothing for a level outside the enchantment's start and maximum
        // levels unless that flag is true.
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchants.remove(ench) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public CraftMetaItem clone() {
        try {
            CraftMetaItem copy = (CraftMetaItem) super.clone();
            copy.lore = new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CraftMetaItem other && o.getClass() == getClass()
                && Objects.equals(displayName, other.displayName) && lore.equals(other.lore)
                && Objects.equals(customModelData, other.customModelData) && enchants.equals(other.enchants)
                && flags.equals(other.flags) && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, enchants, flags, data);
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + displayName + ", lore=" + lore.size() + ", model=" + customModelData + '}';
    }
}
