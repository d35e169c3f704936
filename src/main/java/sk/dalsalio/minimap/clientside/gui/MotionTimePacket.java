/*
 * Turns an outgoing time-update packet into a MotionClockState and returns null for any other
 * packet. The age comes from time.b(), and a single "day" clock comes from time.c(): its absolute
 * value as ticks, with rate 0 when it is negative and 1 otherwise. Example: -6000 becomes
 * Clock(6000, 0).
 */
package sk.dalsalio.minimap.clientside.gui;

import java.util.Map;

import net.minecraft.network.protocol.game.PacketPlayOutUpdateTime;

final class MotionTimePacket {
    static MotionClockState read(Object packet) {
        if (!(packet instanceof PacketPlayOutUpdateTime time)) {
            return null;
        }
        long day = time.c();
        return new MotionClockState(
                time.b(),
                Map.of(
                        "day", new MotionClockState
                                                .Clock(
                                                Math.abs((double) day),
                                                day < 0 ? 0 : 1)));
    }
}
