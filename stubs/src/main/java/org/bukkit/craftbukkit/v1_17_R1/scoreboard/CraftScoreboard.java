// Stand-in for CraftBukkit internals (org.bukkit.craftbukkit.v1_17_R1), written from DalsalioHUD's calls.
package org.bukkit.craftbukkit.v1_17_R1.scoreboard;

import net.minecraft.world.scores.Scoreboard;

public abstract class CraftScoreboard implements org.bukkit.scoreboard.Scoreboard {
    private final Scoreboard board;

    protected CraftScoreboard(Scoreboard board) {
        this.board = board;
    }

    public Scoreboard getHandle() {
        return board;
    }
}
