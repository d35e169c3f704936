// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.scheduler;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** A scheduled task: runs at tick {@code nextRun}, then every {@code period} ticks if period > 0. */
public final class CraftTask implements BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final long period;
    final boolean async;
    long nextRun;
    private volatile boolean cancelled;

    CraftTask(int id, Plugin owner, Runnable task, long nextRun, long period, boolean async) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
        this.async = async;
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public Plugin getOwner() {
        return owner;
    }

    @Override
    public boolean isSync() {
        return !async;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        // Only marks the task; Paper also has the scheduler cancel it.
        cancelled = true;
    }
}
