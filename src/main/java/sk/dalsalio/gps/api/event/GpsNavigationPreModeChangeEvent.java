/*
 * Cancellable event carrying a proposed mode change for a player. Listeners can veto it or replace
 * the new mode, while the old mode stays fixed.
 */
package sk.dalsalio.gps.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

import sk.dalsalio.gps.NavigationMode;

public final class GpsNavigationPreModeChangeEvent extends GpsPlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final NavigationMode oldMode;
    private NavigationMode newMode;
    private boolean cancelled;

    public GpsNavigationPreModeChangeEvent(Player player, NavigationMode oldMode, NavigationMode newMode) {
        super(player);
        this.oldMode = oldMode;
        this.newMode = newMode;
    }

    public NavigationMode getOldMode() { return oldMode; }
    public NavigationMode getNewMode() { return newMode; }
    /**
     * A null argument is ignored, so a listener cannot clear the mode. A null given to the
     * constructor stays until a non-null replacement arrives.
     */
    public void setNewMode(NavigationMode newMode) { if (newMode != null) this.newMode = newMode; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    /**
     * Each event class keeps its own static HandlerList, so listeners of this event are not called
     * for the other GPS events.
     */
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
