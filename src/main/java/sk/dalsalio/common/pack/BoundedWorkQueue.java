/*
 * Runs keyed jobs on daemon threads with at most limit of them running at once, and holds the rest
 * in submission order. The waiting map, active set, limit and closed flag are all guarded by the
 * queue's monitor, and each change goes through pump, which starts jobs while slots remain and
 * then reports every waiting job's 1-based place. A job's IntConsumer receives a positive place in
 * line, 0 when it starts, -1 when it finishes, and -2 when it is cancelled or dropped at close.
 * Exceptions from jobs and callbacks go to the errors consumer.
 */
package sk.dalsalio.common.pack;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

public final class BoundedWorkQueue<K> implements AutoCloseable {
  private record Job<K>(K key, Runnable work, IntConsumer position) {}

  /**
   * Insertion order makes the first iterator element the oldest waiting job, and the key lookup
   * lets cancel remove a job directly.
   */
  private final LinkedHashMap<K, Job<K>> waiting = new LinkedHashMap<>();
  private final Set<K> active = new HashSet<>();
  private final ExecutorService workers;
  private final java.util.function.Consumer<Throwable> errors;
  private int limit;
  private boolean closed;

  /**
   * Values below 1 are clamped, so 0 or -3 become 1. The cached pool adds threads on demand, so
   * limit alone bounds how many jobs run.
   */
  public BoundedWorkQueue(int maxActive, java.util.function.Consumer<Throwable> errors) {
    this.limit = Math.max(1, maxActive);
    this.errors = errors;
    this.workers = Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "Dalsalio-Pack-Builder");
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Raising the limit starts waiting jobs at once. Lowering it leaves running jobs alone and only
   * delays new starts.
   */
  public synchronized void limit(int maxActive) {
    limit = Math.max(1, maxActive);
    pump();
  }

  /**
   * A key that is already waiting or running, or any key after close, is refused with false, and
   * its callback is never called.
   */
  public synchronized boolean submit(K key, Runnable work, IntConsumer position) {
    if (closed || waiting.containsKey(key) || active.contains(key)) return false;
    waiting.put(key, new Job<>(key, work, position));
    pump();
    return true;
  }

  /**
   * Only waiting jobs can be cancelled; a running job keeps going and false is returned. The jobs
   * still waiting are then renumbered.
   */
  public synchronized boolean cancel(K key) {
    Job<K> job = waiting.remove(key);
    if (job == null) return false;
    report(job, -2);
    positions();
    return true;
  }

  public synchronized int activeCount() {
    return active.size();
  }

  public synchronized int waitingCount() {
    return waiting.size();
  }

  /**
   * Catching Throwable keeps a failing callback from breaking the pump loop or a worker's finally
   * block. Callbacks run while the monitor is held.
   */
  private void report(Job<K> job, int status) {
    try {
      job.position().accept(status);
    } catch (Throwable exception) {
      errors.accept(exception);
    }
  }

  private void positions() {
    int index = 0;
    for (Job<K> job : waiting.values()) report(job, ++index);
  }

  private void pump() {
    if (closed) return;
    while (active.size() < limit && !waiting.isEmpty()) {
      Iterator<Job<K>> iterator = waiting.values().iterator();
      Job<K> job = iterator.next();
      iterator.remove();
      active.add(job.key());
      report(job, 0);
      workers.execute(() -> {
        try {
          job.work().run();
        } catch (Throwable throwable) {
          errors.accept(throwable);
        } finally {
          // The finally block takes the monitor again to free the slot, report -1 and pump, so
          // each finished job starts the next waiting one.
          synchronized (this) {
            active.remove(job.key());
            report(job, -1);
            pump();
          }
        }
      });
    }
    positions();
  }

  @Override
  public void close() {
    synchronized (this) {
      closed = true;
      for (Job<K> job : waiting.values()) report(job, -2);
      waiting.clear();
    }
    // The wait happens outside the synchronized block, so interrupted workers can still take the
    // monitor in their finally blocks. Because closed is set, their pump calls start nothing.
    workers.shutdownNow();
    try {
      if (!workers.awaitTermination(30, TimeUnit.SECONDS))
        errors.accept(new IllegalStateException("Pack worker did not stop within 30 seconds"));
    } catch (InterruptedException interrupted) {
      // Restores the interrupt flag that awaitTermination cleared.
      Thread.currentThread().interrupt();
    }
  }
}
