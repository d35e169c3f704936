// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private net.kyori.adventure.text.Component quitMessage;

    /**
     * Unlike Paper, takes no message or quit reason, so quitMessage starts null.
     */
    public PlayerQuitEvent(Player who) {
        super(who);
    }

    public net.kyori.adventure.text.Component quitMessage() { return quitMessage; }
    public void quitMessage(net.kyori.adventure.text.Component quitMessage) { this.quitMessage = quitMessage; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
