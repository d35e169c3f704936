// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.ScoreboardObjective;

public class PacketPlayOutScoreboardDisplayObjective implements Packet<PacketListenerPlayOut> {
    private final int a;
    private final String b;

    public PacketPlayOutScoreboardDisplayObjective(int slot, ScoreboardObjective objective) {
        this.a = slot;
        this.b = objective == null ? "" : objective.getName();
    }

    /** getSlot */
    public int b() {
        return a;
    }

    /** getObjectiveName */
    public String c() {
        return b;
    }
}
