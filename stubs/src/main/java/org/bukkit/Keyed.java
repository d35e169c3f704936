// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
