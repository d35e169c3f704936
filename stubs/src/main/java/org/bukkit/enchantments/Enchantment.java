// Stand-in for the Paper server API (org.bukkit.enchantments), written from DalsalioHUD's calls.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> byKey = new HashMap<>();

    private final NamespacedKey key;

    public Enchantment(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Enchantment other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /**
     * Unlike Bukkit, there is no check that registrations are still being accepted, and no by-name
     * index is kept.
     */
    public static void registerEnchantment(Enchantment enchantment) {
        if (byKey.containsKey(enchantment.key)) {
            throw new IllegalArgumentException("Cannot set already-set enchantment");
        }
        byKey.put(enchantment.key, enchantment);
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return byKey.get(key);
    }
}
