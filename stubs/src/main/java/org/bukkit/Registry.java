// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T extends Keyed> {
    Registry<Enchantment> ENCHANTMENT = Enchantment::getByKey;

    T get(NamespacedKey key);
}
