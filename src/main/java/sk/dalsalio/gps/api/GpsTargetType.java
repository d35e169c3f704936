/*
 * Kinds of navigation target the GPS API accepts.
 */
package sk.dalsalio.gps.api;

public enum GpsTargetType {
    PLAYER,
    MOB,
    NPC,
    POI,
    LOCATION
}
