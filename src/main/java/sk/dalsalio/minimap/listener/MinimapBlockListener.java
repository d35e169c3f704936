/*
 * Batches block placements and breaks within a tick. Each event only queues the block and, if no
 * task is pending, schedules one for the next tick. That task invalidates the cached terrain of
 * each queued block where the world's renderer caches it, collects the minimaps whose holder is
 * near any of the blocks, and updates each of them once.
 */
package sk.dalsalio.minimap.listener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.renderer.world.WorldMinimapRenderer;
import sk.dalsalio.minimap.map.renderer.world.cache.CacheableWorldMinimapRenderer;

/**
 * Marks the cached terrain around placed and broken blocks stale and refreshes the minimaps that show them. Events
 * come before the change, so the blocks are collected and handled on the next tick.
 */
public class MinimapBlockListener implements Listener {
    /** Blocks from a holder within which its terrain window (144 wide, re-centred after 3 blocks) may reach. */
    private static final int REACH = 80;

    private final DalsalioMinimap plugin;
    private final List<Block> changed = new ArrayList<>();
    /**
     * The pending next-tick task, or null when none is scheduled; it keeps a burst of events to
     * one task.
     */
    private BukkitTask flush;

    public MinimapBlockListener(DalsalioMinimap plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled, so only changes that went through are seen.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        changed(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        changed(event.getBlock());
    }

    private void changed(Block block) {
        changed.add(block);
        if (flush == null) flush = Bukkit.getScheduler().runTask(plugin.owner(), this::flush);
    }

    private void flush() {
        // Cleared first, so a change queued from here on schedules a new task.
        flush = null;
        // A set, so a minimap near several changed blocks is updated once, in the order it was
        // first found.
        Set<Minimap> stale = new LinkedHashSet<>();
        for (Block block : changed) {
            WorldMinimapRenderer renderer = plugin.worldRendererProvider().get(block.getWorld());
            if (renderer instanceof CacheableWorldMinimapRenderer cacheable)
                cacheable.getWorldMapCache().invalidate(block);
            for (Minimap minimap : plugin.minimapListener().getPlayerMinimaps().values()) {
                Location holder = minimap.holder().getLocation();
                // The check is a square, one axis at a time: a holder at x 20 sees a change at x
                // 100 (distance 80) but not one at x 101.
                if (block.getWorld().equals(holder.getWorld()) && Math.abs(block.getX() - holder.getBlockX()) <= REACH
                        && Math.abs(block.getZ() - holder.getBlockZ()) <= REACH) stale.add(minimap);
            }
        }
        changed.clear();
        for (Minimap minimap : stale) minimap.update(plugin);
    }
}
