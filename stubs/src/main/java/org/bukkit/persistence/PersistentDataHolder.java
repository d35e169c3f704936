// Stand-in for the Paper server API (org.bukkit.persistence), written from DalsalioHUD's calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
