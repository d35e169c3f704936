package sk.dalsalio.partyhud.locator;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

import sk.dalsalio.hud.module.PartyConfig;
import sk.dalsalio.partyhud.party.Party;
import sk.dalsalio.partyhud.party.PartyService;

/**
 * Service that runs directional party locator via a separate tick loop. If a player is "tracking" a
 * party member, this service sends directional arrows in the action bar. The loop updates every N
 * ticks based on config.
 */
public class LocatorService implements Listener {

    private final Plugin plugin;
    private final PartyService partyService;

    private BukkitTask task;
    private BukkitTask compassTask;

    // Player UUID -> tracked target's UUID
    private final Map<UUID, UUID> trackedTarget = new ConcurrentHashMap<>();

    public LocatorService(Plugin plugin, PartyService partyService) {
        this.plugin = plugin;
        this.partyService = partyService;
    }

    /**
     * Starts the locator tick loop if enabled in config.
     */
    public void start() {
        if (!PartyConfig.get(plugin).getBoolean("locator.enabled", true)) return;

        // Stopping first prevents duplicate timers on restart. It also clears every player's
        // tracked target.
        stop();
        // Updates run no more often than every 2 ticks. The default of 10 ticks is half a second,
        // after a 1-second start delay.
        long interval = Math.max(2, PartyConfig.get(plugin).getLong("locator.update-ticks", 10));
        if (PartyConfig.get(plugin).getBoolean("locator.actionbar", true)) {
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tickActionbar, 20L, interval);
        }
        if (PartyConfig.get(plugin).getBoolean("locator.compass.enabled", true)) {
            long compassInterval =
                    Math.max(10, PartyConfig.get(plugin).getLong("locator.compass.cycle-ticks", 40));
            compassTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickCompass, 40L, compassInterval);
        }
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (compassTask != null) {
            compassTask.cancel();
            compassTask = null;
        }
        trackedTarget.clear();
    }

    public Optional<UUID> getTrackedTarget(UUID player) {
        return Optional.ofNullable(trackedTarget.get(player));
    }

    /**
     * Choosing the same target again turns tracking off. Any other target replaces the current
     * one. Party membership is not checked here but on every tick.
     */
    public void toggleTracking(Player player, UUID target) {
        UUID currentTarget = trackedTarget.get(player.getUniqueId());
        if (currentTarget != null && currentTarget.equals(target)) {
            // Clicking the already-tracked target clears tracking instead of retargeting it.
            trackedTarget.remove(player.getUniqueId());
            player.sendActionBar(Component.empty());
        } else {
            trackedTarget.put(player.getUniqueId(), target);
        }
    }

    private void tickActionbar() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            var partyOpt = partyService.getPartyOf(player.getUniqueId());
            if (partyOpt.isEmpty()) continue;

            UUID targetUuid = trackedTarget.get(player.getUniqueId());
            if (targetUuid == null) continue;

            Party party = partyOpt.get();
            Player target = Bukkit.getPlayer(targetUuid);
            // The same-world check also keeps Location.distance from being called across worlds,
            // which Bukkit rejects. Skipped players keep their tracking entry, so display resumes
            // once the conditions hold again.
            if (target == null
                    || !target.isOnline()
                    || !target.getWorld().equals(player.getWorld())
                    || !party.getMembers().contains(targetUuid)) continue;

            String direction = LocatorVertical.decorate(player, target, arrowTo(player, target.getLocation()));
            // Horizontal and vertical distance together, rounded to whole blocks.
            int distance = (int) Math.round(player.getLocation().distance(target.getLocation()));
            player.sendActionBar(Component.text("Tracking: ", NamedTextColor.GRAY)
                    .append(Component.text(direction + " ", NamedTextColor.YELLOW))
                    .append(Component.text(target.getName(), NamedTextColor.AQUA))
                    .append(Component.text(" " + distance + "m", NamedTextColor.GRAY)));
        }
    }

    private void tickCompass() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            var partyOpt = partyService.getPartyOf(player.getUniqueId());
            if (partyOpt.isEmpty()) continue;

            UUID targetUuid = trackedTarget.get(player.getUniqueId());
            if (targetUuid == null) continue;

            Party party = partyOpt.get();
            Player target = Bukkit.getPlayer(targetUuid);
            if (target == null
                    || !target.isOnline()
                    || !target.getWorld().equals(player.getWorld())
                    || !party.getMembers().contains(targetUuid)) continue;

            // A failure for one player is swallowed so the loop still updates the others.
            try {
                player.setCompassTarget(target.getLocation());
            } catch (Throwable ignored) {
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the quitter's own tracking is removed. Players tracking the quitter keep the entry,
        // and the ticks skip it while the quitter is offline.
        UUID p = event.getPlayer().getUniqueId();
        trackedTarget.remove(p);
    }

    /**
     * Determines a directional arrow character based on player facing and target position.
     *
     * <p>Uses angle between player's forward direction and target direction. Maps to arrow glyphs
     * representing 8 directions.
     */
    private String arrowTo(Player source, Location target) {
        Location srcLoc = source.getLocation();

        // Compute normalized 2D direction to target (horizontal plane)
        double dx = target.getX() - srcLoc.getX();
        double dz = target.getZ() - srcLoc.getZ();
        double distSq = dx * dx + dz * dz;
        // 0.25 is 0.5 squared, so this means within half a block horizontally.
        if (distSq < 0.25) return "\uE200"; // same position (within 0.5 blocks)

        // Player forward direction (horizontal plane)
        Vector forward = srcLoc.getDirection();
        double fx = forward.getX();
        double fz = forward.getZ();
        double fLen = Math.sqrt(fx * fx + fz * fz);
        // At pitch of plus or minus 90 the horizontal forward vector has zero length and no
        // heading, so the forward glyph is used.
        if (fLen < 0.000001) return "\uE201"; // looking straight up/down

        fx /= fLen;
        fz /= fLen;
        double dLen = Math.sqrt(distSq);
        double nx = dx / dLen;
        double nz = dz / dLen;

        // Signed angle from player forward to target direction, in degrees (-180..180).
        // Cross product z-component gives signed angle direction; dot product gives cosine.
        double cross = fx * nz - fz * nx; // z-component of forward x target
        double dot = fx * nx + fz * nz; // forward . target
        // For example, facing +Z (forward 0,1) with the target at +X (n 1,0): cross = -1 and dot =
        // 0, giving -90 degrees, which is the left sector.
        double angle = Math.toDegrees(Math.atan2(cross, dot));

        // Map angle to arrow character (8 directions, 45 degree sectors), centered on 0
        if (angle >= -22.5 && angle < 22.5) return "\uE201"; // forward
        if (angle >= 22.5 && angle < 67.5) return "\uE202"; // forward-right
        if (angle >= 67.5 && angle < 112.5) return "\uE203"; // right
        if (angle >= 112.5 && angle < 157.5) return "\uE204"; // back-right
        // The backward sector wraps around plus or minus 180 degrees.
        if (angle >= 157.5 || angle < -157.5) return "\uE205"; // backward
        if (angle >= -157.5 && angle < -112.5) return "\uE206"; // back-left
        if (angle >= -112.5 && angle < -67.5) return "\uE207"; // left
        // Only -67.5 up to -22.5 degrees remains.
        return "\uE208"; // forward-left
    }
}
