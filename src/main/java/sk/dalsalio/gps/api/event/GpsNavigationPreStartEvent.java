/*
 * Cancellable event carrying a requested navigation start: target id, display name, route
 * descriptor, mode and source tag. Listeners may cancel it or change the mode and source, but the
 * target fields and descriptor are final.
 */
package sk.dalsalio.gps.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.gps.nav.RouteDescriptor;

public final class GpsNavigationPreStartEvent extends GpsPlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String targetId;
    private final String targetDisplayName;
    private final RouteDescriptor descriptor;
    private NavigationMode mode;
    private String source;
    private boolean cancelled;

    public GpsNavigationPreStartEvent(Player player, NavigationMode mode, String source, String targetId, String targetDisplayName, RouteDescriptor descriptor) {
        super(player);
        this.mode = mode;
        this.source = source;
        this.targetId = targetId;
        this.targetDisplayName = targetDisplayName;
        this.descriptor = descriptor;
    }

    public NavigationMode getMode() { return mode; }
    /**
     * Null arguments are ignored, so listeners cannot blank the mode or source. Whatever the
     * constructor received, even null, stays until a non-null value replaces it.
     */
    public void setMode(NavigationMode mode) { if (mode != null) this.mode = mode; }

    public String getSource() { return source; }
    public void setSource(String source) { if (source != null) this.source = source; }

    public String getTargetId() { return targetId; }
    public String getTargetDisplayName() { return targetDisplayName; }
    public RouteDescriptor getDescriptor() { return descriptor; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    /**
     * This class has its own static HandlerList, as Bukkit requires, so its listeners are kept
     * separate from those of the other GPS events.
     */
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
