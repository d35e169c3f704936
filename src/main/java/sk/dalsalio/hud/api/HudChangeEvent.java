/*
 * Carries one change made through the public API: the kind of change, the player and the related
 * key. Listeners subscribe through Bukkit's usual handler list.
 */
package sk.dalsalio.hud.api;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Bukkit event fired when the public HUD API changes player state. */
public final class HudChangeEvent extends Event {
    /**
     * Bukkit requires one static handler list per event class, returned by both accessors.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Kind kind;
    private final UUID playerId;
    private final String key;

    public HudChangeEvent(Kind kind, UUID playerId, String key) {
        this.kind = kind;
        this.playerId = playerId;
        this.key = key;
    }

    public Kind kind() {
        return kind;
    }

    public UUID playerId() {
        return playerId;
    }

    /** Setting, marker or party id the change refers to. */
    public String key() {
        return key;
    }

    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * The static lookup Bukkit uses when registering listeners for this event.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum Kind {
        SETTING,
        MARKER_PUT,
        MARKER_REMOVE,
        PARTY_CREATED,
        PARTY_JOINED,
        PARTY_LEFT,
        PARTY_DISBANDED,
        PARTY_UPDATED,
        NAVIGATION_STARTED,
        NAVIGATION_STOPPED
    }
}
