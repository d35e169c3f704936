// Stand-in for the Paper server API (org.bukkit.entity), written from DalsalioHUD's calls.
package org.bukkit.entity;

public interface Tameable extends Animals {
    boolean isTamed();
}
