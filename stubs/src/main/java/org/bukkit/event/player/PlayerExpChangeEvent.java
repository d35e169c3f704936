// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerExpChangeEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private int exp;

    public PlayerExpChangeEvent(Player player, int expAmount) {
        super(player);
        this.exp = expAmount;
    }

    public int getAmount() {
        return exp;
    }

    public void setAmount(int amount) {
        this.exp = amount;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
