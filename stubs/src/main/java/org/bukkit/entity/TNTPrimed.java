// Stand-in for the Paper server API (org.bukkit.entity), written from DalsalioHUD's calls.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    Entity getSource();
}
