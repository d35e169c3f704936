// Stand-in for the Paper server API (org.bukkit.entity), written from DalsalioHUD's calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {
    ProjectileSource getSource();
}
