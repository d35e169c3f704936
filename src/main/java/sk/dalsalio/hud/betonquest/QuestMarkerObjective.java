/*
 * Runs a BetonQuest objective that keeps a HUD marker at a configured location for each online
 * player whose profile holds the objective and meets its conditions, completing it once the player
 * comes within range. The constructor adds the instance to the hook's objective set, from which
 * tick is driven, and close takes it out again. tick compares each player's target with the one
 * last sent, kept in rendered, so the marker and optional GPS route are resent only on change or
 * when the HUD no longer has the marker; players who drop out lose their marker.
 */
package sk.dalsalio.hud.betonquest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Argument;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.objective.Objective;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import sk.dalsalio.gps.nav.NavigationSession;
import sk.dalsalio.gps.nav.RouteDescriptor;

final class QuestMarkerObjective implements Objective {
    private final HudBetonQuest hook;
    private final ObjectiveService service;
    private final Argument<Location> location;
    private final Argument<String> marker;
    private final Argument<String> label;
    private final Argument<Number> range;
    private final Argument<Boolean> gps;
    private final String id;
    /**
     * Last target sent per player UUID; an entry goes when its marker is removed or the player is
     * gone.
     */
    private final Map<UUID, Target> rendered = new HashMap<>();
    /**
     * Time in milliseconds of the last warning, shared by every player of this objective.
     */
    private long warned;

    QuestMarkerObjective(HudBetonQuest hook, Instruction instruction, ObjectiveService service)
            throws QuestException {
        this.hook = hook;
        this.service = service;
        // Arguments are read in order: location, marker, then optional label (default "Quest"),
        // range from 0 to 100000 (default 0) and gps flag (default false).
        location = instruction.location().get();
        marker = instruction.string().get();
        label = instruction.string().get("label", "Quest");
        range = instruction.number().inRange(0, 100_000).get("range", 0);
        gps = instruction.bool().get("gps", false);
        id = HudBetonQuest.markerId(service.getObjectiveID().getFull());
        service.setDefaultData(profile -> "");
        hook.objectives.add(this);
    }

    @Override public ObjectiveService getService() {
        return service;
    }

    void tick() {
        Set<UUID> active = new HashSet<>();
        // Iterates a copy because complete() can change the service's data during the loop.
        for (Profile profile : List.copyOf(service.getData().keySet())) {
            Optional<OnlineProfile> online = profile.getOnlineProfile();
            if (online.isEmpty()) continue;
            Player player = online.get().getPlayer();
            try {
                if (!service.containsProfile(profile) || !service.checkConditions(profile)) continue;
                Location destination = location.getValue(profile).clone();
                // Works on a clone with yaw and pitch zeroed, so facing never counts as a changed
                // target; Bukkit's Location equality compares yaw and pitch too.
                destination.setYaw(0);
                destination.setPitch(0);
                double radius = range.getValue(profile).doubleValue();
                if (!Double.isFinite(radius)) throw new QuestException("Marker range must be finite");
                // Range 0 turns off completion by proximity; on arrival the marker is removed
                // before completing, and the player is left out of active.
                if (radius > 0 && HudBetonQuest.near(player, destination, radius)) {
                    remove(player);
                    service.complete(profile);
                    continue;
                }

                boolean route = gps.getValue(profile);
                Target target = new Target(destination, marker.getValue(profile), label.getValue(profile));
                Target previous = rendered.get(player.getUniqueId());
                boolean missing = !hook.hud.api().hasMarker(hook.owner(), player, id);
                if (!target.equals(previous) || missing) {
                    hook.hud.api().putMarker(hook.owner(), player, id, destination, target.marker(), target.label());
                    rendered.put(player.getUniqueId(), target);
                    NavigationSession current = hook.hud.gps().navigation().session(player);
                    // Navigation starts when gps is on and either this is the player's first
                    // render, or the marker vanished with no session running, or the running
                    // session came from this marker and should follow the new destination.
                    if (route && (previous == null || (missing && current == null)
                            || (current != null && id.equals(current.source())))) {
                        hook.hud.gps().api().startNavigation(player, RouteDescriptor.location(destination),
                                hook.hud.gps().api().getPlayerMode(player), id);
                    }
                }
                active.add(player.getUniqueId());
            } catch (QuestException | RuntimeException exception) {
                // Failures, including a non-finite range, are logged at most once a minute per
                // objective; the player is not added to active, so an existing marker is removed
                // below.
                if (System.currentTimeMillis() - warned > 60_000L) {
                    warned = System.currentTimeMillis();
                    hook.hud.getLogger().log(Level.WARNING, "Quest marker unavailable: "
                            + getObjectiveID().getFull(), exception);
                }
            }
        }
        // Players rendered earlier but not active this tick lose their marker if online; offline
        // ones are only forgotten.
        for (UUID id : List.copyOf(rendered.keySet())) {
            if (!active.contains(id)) {
                Player player = Bukkit.getPlayer(id);
                if (player != null) remove(player);
                else rendered.remove(id);
            }
        }
    }

    private void remove(Player player) {
        if (hook.hud.api() != null) hook.hud.api().removeMarker(hook.owner(), player, id);
        rendered.remove(player.getUniqueId());
        NavigationSession current = hook.hud.gps().navigation().session(player);
        // Stops navigation only when the session was started by this marker, leaving other routes
        // running.
        if (current != null && id.equals(current.source())) {
            hook.hud.gps().api().stopNavigation(player, "quest-finished");
        }
    }

    public void close() {
        for (UUID id : List.copyOf(rendered.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) remove(player);
        }
        rendered.clear();
        hook.objectives.remove(this);
    }

    private record Target(Location location, String marker, String label) {
    }
}
