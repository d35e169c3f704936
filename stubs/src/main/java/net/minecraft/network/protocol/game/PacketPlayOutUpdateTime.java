// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutUpdateTime implements Packet<PacketListenerPlayOut> {
    private final long a;
    private final long b;

    public PacketPlayOutUpdateTime(long gameTime, long dayTime, boolean doDaylightCycle) {
        this.a = gameTime;
        long time = dayTime;
        if (!doDaylightCycle) {
            time = -time;
            if (time == 0) {
                time = -1;
            }
        }
        this.b = time;
    }

    /** getGameTime */
    public long b() {
        return a;
    }

    /** getDayTime (negative while the daylight cycle is stopped) */
    public long c() {
        return b;
    }
}
