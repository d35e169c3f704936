// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.scores;

import net.minecraft.network.chat.IChatBaseComponent;

public class ScoreboardObjective {
    private final Scoreboard scoreboard;
    private final String name;
    private final IChatBaseComponent displayName;

    public ScoreboardObjective(Scoreboard scoreboard, String name, IChatBaseComponent displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public IChatBaseComponent getDisplayName() {
        return displayName;
    }
}
