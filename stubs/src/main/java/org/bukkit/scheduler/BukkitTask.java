// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    org.bukkit.plugin.Plugin getOwner();

    boolean isSync();

    boolean isCancelled();

    void cancel();
}
