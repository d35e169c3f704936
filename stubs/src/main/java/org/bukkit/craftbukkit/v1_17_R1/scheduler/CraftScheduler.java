// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks on the server's ticks. Synchronous tasks run on the main thread inside {@link #heartbeat()};
 * asynchronous ones run on one worker thread, and each tick waits (a few seconds at most) until the worker is idle,
 * so what a tick printed is complete when it returns.
 */
public final class CraftScheduler implements BukkitScheduler {
    private static final long ASYNC_WAIT_MILLIS = 5000;

    private final PriorityQueue<CraftTask> queue = new PriorityQueue<>(
            Comparator.comparingLong((CraftTask task) -> task.nextRun).thenComparingInt(task -> task.id));
    private final List<Future<?>> asyncRunning = new ArrayList<>();
    private final ExecutorService asyncPool = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Logger logger;
    private long currentTick;
    private int nextId = 1;

    public CraftScheduler(Logger logger) {
        this.logger = logger;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, true);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (this) {
            queue.stream().filter(task -> task.id == taskId).forEach(CraftTask::cancel);
        }
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        queue.stream().filter(task -> task.owner == plugin).forEach(CraftTask::cancel);
        queue.removeIf(task -> task.owner == plugin);
    }

    @Override
    public synchronized boolean isQueued(int taskId) {
        return queue.stream().anyMatch(task -> task.id == taskId && !task.isCancelled());
    }

    private synchronized CraftTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean async) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (task == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // The real scheduler throws IllegalPluginAccessException here, which a catch of
            // IllegalArgumentException does not catch.
            throw new IllegalArgumentException("Plugin attempted to register task while disabled");
        }
        // A period of zero or less makes the task run once here, whereas the real CraftScheduler
        // turns a period of zero into one, so that task repeats every tick.
        CraftTask scheduled = new CraftTask(nextId++, plugin, task, currentTick + Math.max(1, delay),
                period <= 0 ? -1 : period, async);
        queue.add(scheduled);
        return scheduled;
    }

    public synchronized long getCurrentTick() {
        return currentTick;
    }

    /** One server tick: runs the due synchronous tasks, starts the due asynchronous ones and waits for them. */
    public void heartbeat() {
        long tick;
        synchronized (this) {
            tick = ++currentTick;
        }
        while (true) {
            CraftTask task;
            synchronized (this) {
                task = queue.peek();
                if (task == null || task.nextRun > tick) {
                    break;
                }
                queue.poll();
                if (task.isCancelled()) {
                    continue;
                }
                if (task.period > 0) {
                    task.nextRun = tick + task.period;
                    queue.add(task);
                }
            }
            if (task.async) {
                CraftTask started = task;
                runAsync(() -> run(started));
            } else {
                run(task);
                if (task.period <= 0) {
                    task.cancel();
                }
            }
        }
        // The real scheduler runs asynchronous tasks on a pool of threads and never holds up the
        // tick for them; here each tick blocks until the single worker is idle or five seconds
        // have passed.
        awaitAsync();
    }

    private void run(CraftTask task) {
        try {
            task.task.run();
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getDescription().getFullName()
                    + " generated an exception", t);
        } finally {
            if (task.async && task.period <= 0) {
                task.cancel();
            }
        }
    }

    /** Runs work on the asynchronous worker (counted in the current tick's wait). */
    public void runAsync(Runnable work) {
        synchronized (asyncRunning) {
            asyncRunning.add(asyncPool.submit(work));
        }
    }

    /** Waits until the asynchronous worker has finished what it was given (bounded). */
    public void awaitAsync() {
        long deadline = System.currentTimeMillis() + ASYNC_WAIT_MILLIS;
        while (true) {
            Future<?> next;
            synchronized (asyncRunning) {
                asyncRunning.removeIf(Future::isDone);
                if (asyncRunning.isEmpty()) {
                    return;
                }
                next = asyncRunning.get(0);
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return;
            }
            try {
                next.get(left, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception ignored) {
                // failures were logged by the task; timeouts end the wait at the deadline
            }
        }
    }

    public void shutdown() {
        synchronized (this) {
            queue.forEach(CraftTask::cancel);
            queue.clear();
        }
        asyncPool.shutdown();
        try {
            asyncPool.awaitTermination(ASYNC_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
