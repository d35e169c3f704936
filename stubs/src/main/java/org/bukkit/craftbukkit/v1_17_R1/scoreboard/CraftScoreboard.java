// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.scores.Scoreboard;

import org.bukkit.scoreboard.Team;

/** A scoreboard: its teams, over the server scoreboard that keeps the displayed objectives. */
public class CraftScoreboard implements org.bukkit.scoreboard.Scoreboard {
    private final Scoreboard board;
    private final Map<String, CraftTeam> teams = new LinkedHashMap<>();

    public CraftScoreboard(Scoreboard board) {
        this.board = board;
    }

    public Scoreboard getHandle() {
        return board;
    }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        CraftTeam team = new CraftTeam(this, name);
        teams.put(name, team);
        return team;
    }

    @Override
    public synchronized Team getTeam(String teamName) {
        return teams.get(teamName);
    }

    @Override
    public synchronized void resetScores(String entry) {
        // Only checks for null; Paper removes the entry's scores from every objective.
        if (entry == null) {
            throw new IllegalArgumentException("Entry cannot be null");
        }
    }
}
