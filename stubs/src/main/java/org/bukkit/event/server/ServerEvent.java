// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public abstract class ServerEvent extends Event {
    public ServerEvent() {
    }

    public ServerEvent(boolean isAsync) {
        super(isAsync);
    }
}
