// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.ScoreboardObjective;

public class PacketPlayOutScoreboardObjective implements Packet<PacketListenerPlayOut> {
    private final String a;
    private final IChatBaseComponent b;
    private final int d;

    public PacketPlayOutScoreboardObjective(ScoreboardObjective objective, int method) {
        // Keeps no render type, which the server's packet also carries.
        this.a = objective.getName();
        this.b = objective.getDisplayName();
        this.d = method;
    }

    /** getObjectiveName */
    public String b() {
        return a;
    }

    /** getDisplayName */
    public IChatBaseComponent c() {
        return b;
    }

    /** getMethod */
    public int d() {
        return d;
    }
}
