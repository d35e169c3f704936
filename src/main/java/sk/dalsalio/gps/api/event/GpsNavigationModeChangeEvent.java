/*
 * Non-cancellable event reporting a player's navigation mode switch, with both the old and the new
 * mode fixed at construction.
 */
package sk.dalsalio.gps.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

import sk.dalsalio.gps.NavigationMode;

public final class GpsNavigationModeChangeEvent extends GpsPlayerEvent {
    /**
     * Bukkit locates listeners through the static getHandlerList, so it and getHandlers must
     * return this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final NavigationMode oldMode;
    private final NavigationMode newMode;

    public GpsNavigationModeChangeEvent(Player player, NavigationMode oldMode, NavigationMode newMode) {
        super(player);
        this.oldMode = oldMode;
        this.newMode = newMode;
    }

    public NavigationMode getOldMode() { return oldMode; }
    public NavigationMode getNewMode() { return newMode; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
