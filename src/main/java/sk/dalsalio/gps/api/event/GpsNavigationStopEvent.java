/*
 * Read-only, non-cancellable event for a stopped navigation. It carries the mode, source tag, a
 * reason string, target id, display name and route descriptor, all fixed at construction.
 */
package sk.dalsalio.gps.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.gps.nav.RouteDescriptor;

public final class GpsNavigationStopEvent extends GpsPlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final NavigationMode mode;
    private final String source;
    /**
     * The reason is a free-form string separate from source, so listeners can tell who stopped the
     * navigation apart from why.
     */
    private final String reason;
    private final String targetId;
    private final String targetDisplayName;
    private final RouteDescriptor descriptor;

    public GpsNavigationStopEvent(Player player, NavigationMode mode, String source, String reason, String targetId, String targetDisplayName, RouteDescriptor descriptor) {
        super(player);
        this.mode = mode;
        this.source = source;
        this.reason = reason;
        this.targetId = targetId;
        this.targetDisplayName = targetDisplayName;
        this.descriptor = descriptor;
    }

    public NavigationMode getMode() { return mode; }
    public String getSource() { return source; }
    public String getReason() { return reason; }
    public String getTargetId() { return targetId; }
    public String getTargetDisplayName() { return targetDisplayName; }
    public RouteDescriptor getDescriptor() { return descriptor; }

    /**
     * Bukkit looks up listeners through the static getHandlerList, so both methods must return
     * this one list.
     */
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
