/*
 * Mutable per-player navigation state: the target locator, its route descriptor, the display mode
 * and boss bar, a tick counter, and cached waypoint and target values with the ticks they were
 * computed on. The tick fields are only stored here; callers read tickCount and compare it with
 * lastResolveTick or lastWaypointRecalcTick to decide when to recompute. Location values are
 * copied both in and out, so the cached positions cannot be changed through a reference a caller
 * still holds.
 */
package sk.dalsalio.gps.nav;

import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Location;

import sk.dalsalio.gps.NavigationMode;
import sk.dalsalio.gps.nav.target.TargetLocator;

public final class NavigationSession {

    private final UUID playerId;
    private TargetLocator locator;
    /**
     * Final, and isTrackedQuest calls startsWith on it, so a session needs a non-null source for
     * that check.
     */
    private final String source;
    private RouteDescriptor descriptor;
    private NavigationMode mode;
    private BossBar bossBar;
    private int tickCount;
    private Location waypoint;
    private int lastWaypointRecalcTick;
    private Location lastResolvedTarget;
    /**
     * -1 means the target has not been resolved yet; updateQuestTarget sets it back to this value.
     */
    private int lastResolveTick = -1;
    private boolean questArrivalReported;

    public NavigationSession(UUID playerId, TargetLocator locator, NavigationMode mode, String source, RouteDescriptor descriptor) {
        this.playerId = playerId;
        this.locator = locator;
        this.mode = mode;
        this.source = source;
        this.descriptor = descriptor;
    }

    public UUID playerId() {
        return this.playerId;
    }

    public TargetLocator locator() {
        return this.locator;
    }

    /**
     * Swaps in a new quest target and clears every cached value tied to the old one. Without this,
     * the next tick would keep steering toward the previous resolved target and waypoint, and an
     * arrival already reported for the old target would suppress the report for the new one.
     */
    public void updateQuestTarget(TargetLocator locator, RouteDescriptor descriptor) {
        this.locator = locator;
        this.descriptor = descriptor;
        this.lastResolvedTarget = null;
        this.lastResolveTick = -1;
        this.waypoint = null;
        this.lastWaypointRecalcTick = 0;
        this.questArrivalReported = false;
    }

    public NavigationMode mode() {
        return this.mode;
    }

    public boolean isTrackedQuest() {
        return this.source.startsWith("betonquest-quest:");
    }

    /**
     * Reports arrival at most once per target. For example, the first call returns true and later
     * calls return false until updateQuestTarget clears the flag.
     */
    public boolean markQuestArrival() {
        if (this.questArrivalReported) {
            return false;
        }
        this.questArrivalReported = true;
        return true;
    }

    public void setMode(NavigationMode mode) {
        this.mode = mode;
    }

    public BossBar bossBar() {
        return this.bossBar;
    }

    public void setBossBar(BossBar bossBar) {
        this.bossBar = bossBar;
    }

    public String source() {
        return this.source;
    }

    public RouteDescriptor descriptor() {
        return this.descriptor;
    }

    public int tickCount() {
        return this.tickCount;
    }

    public void incrementTick() {
        ++this.tickCount;
    }

    public Location waypoint() {
        // Returns a copy because Location is mutable; changing the result does not move the cached
        // waypoint.
        return this.waypoint == null ? null : this.waypoint.clone();
    }

    public void setWaypoint(Location location) {
        this.waypoint = location == null ? null : location.clone();
    }

    public int lastWaypointRecalcTick() {
        return this.lastWaypointRecalcTick;
    }

    public void setLastWaypointRecalcTick(int lastWaypointRecalcTick) {
        this.lastWaypointRecalcTick = lastWaypointRecalcTick;
    }

    public Location lastResolvedTarget() {
        return this.lastResolvedTarget == null ? null : this.lastResolvedTarget.clone();
    }

    public void setLastResolvedTarget(Location location) {
        this.lastResolvedTarget = location == null ? null : location.clone();
    }

    public int lastResolveTick() {
        return this.lastResolveTick;
    }

    public void setLastResolveTick(int lastResolveTick) {
        this.lastResolveTick = lastResolveTick;
    }
}
