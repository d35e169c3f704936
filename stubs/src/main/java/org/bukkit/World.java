// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit;

import java.util.UUID;

public interface World {
    String getName();

    UUID getUID();

    Environment getEnvironment();

    Location getSpawnLocation();

    long getGameTime();

    int getMinHeight();

    int getMaxHeight();

    org.bukkit.block.Block getBlockAt(int x, int y, int z);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
