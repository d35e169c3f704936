/*
 * Base for the GPS events here. It stores the player concerned and leaves handler lists to each
 * subclass.
 */
package sk.dalsalio.gps.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class GpsPlayerEvent extends Event {
    private final Player player;

    protected GpsPlayerEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
