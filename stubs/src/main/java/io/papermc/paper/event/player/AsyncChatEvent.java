// Stand-in for the Paper server API (io.papermc.paper.event), written from DalsalioHUD's calls.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class AsyncChatEvent extends AbstractChatEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Takes only the player and message, with no viewers, renderer or original message, unlike
     * Paper's constructor.
     */
    public AsyncChatEvent(boolean async, Player player, Component message) {
        super(async, player, message);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
