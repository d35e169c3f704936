// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private net.kyori.adventure.text.Component joinMessage;

    /**
     * Unlike Paper, takes no message, so joinMessage stays null until set.
     */
    public PlayerJoinEvent(Player playerJoined) {
        super(playerJoined);
    }

    public net.kyori.adventure.text.Component joinMessage() { return joinMessage; }
    public void joinMessage(net.kyori.adventure.text.Component joinMessage) { this.joinMessage = joinMessage; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
