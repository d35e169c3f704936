/*
 * Bukkit event carrying the id of a party and the player who left it. As Bukkit requires, the
 * class keeps one static HandlerList and returns it from both getHandlers and the static
 * getHandlerList, which the event system looks up when listeners register.
 */
package sk.dalsalio.partyhud.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class PartyLeaveEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID partyId;
    private final Player player;

    public PartyLeaveEvent(UUID partyId, Player player) {
        this.partyId = partyId;
        this.player = player;
    }

    public UUID getPartyId() {
        return partyId;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
