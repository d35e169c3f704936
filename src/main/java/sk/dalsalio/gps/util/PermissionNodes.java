/*
 * Holds the GPS permission node strings as shared constants: use, API, admin and one tracking node
 * per target kind. The private constructor keeps the class from being instantiated.
 */
package sk.dalsalio.gps.util;

public final class PermissionNodes {
    public static final String USE = "dalsalio.gps.use";
    public static final String API = "dalsalio.gps.api";
    public static final String ADMIN = "dalsalio.gps.admin";
    public static final String TRACK_PLAYER = "dalsalio.gps.track.player";
    public static final String TRACK_MOB = "dalsalio.gps.track.mob";
    public static final String TRACK_NPC = "dalsalio.gps.track.npc";
    public static final String TRACK_BLOCK = "dalsalio.gps.track.block";

    private PermissionNodes() {
    }
}
