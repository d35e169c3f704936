// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.scoreboard;

import org.bukkit.scoreboard.Team;

/** A team of a scoreboard, known by its name. */
public final class CraftTeam implements Team {
    private final CraftScoreboard scoreboard;
    private final String name;

    CraftTeam(CraftScoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public CraftScoreboard getScoreboard() {
        return scoreboard;
    }
}
