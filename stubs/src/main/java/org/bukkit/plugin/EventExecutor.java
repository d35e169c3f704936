// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

@FunctionalInterface
public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
