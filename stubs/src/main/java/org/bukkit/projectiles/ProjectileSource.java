// Stand-in for the Paper server API (org.bukkit.projectiles), written from DalsalioHUD's calls.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
