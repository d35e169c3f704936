// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit;

import net.kyori.adventure.text.Component;

public interface Nameable {
    Component customName();

    String getCustomName();
}
