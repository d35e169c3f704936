// Stand-in for the Paper server API (org.bukkit.block), written from DalsalioHUD's calls.
package org.bukkit.block;

import org.bukkit.World;

public interface Block {
    World getWorld();

    int getX();

    int getZ();

    org.bukkit.Material getType();
}
