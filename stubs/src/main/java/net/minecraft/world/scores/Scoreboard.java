// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.scores;

public class Scoreboard {
    private final ScoreboardObjective[] displayObjectives = new ScoreboardObjective[19];

    public void setDisplaySlot(int slot, ScoreboardObjective objective) {
        displayObjectives[slot] = objective;
    }

    public ScoreboardObjective getObjectiveForSlot(int slot) {
        return displayObjectives[slot];
    }
}
