/*
 * Bukkit event carrying a party's id and its leader when a party is created. Bukkit finds the
 * listener list through the static getHandlerList, and getHandlers returns that same shared list.
 */
package sk.dalsalio.partyhud.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class PartyCreateEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID partyId;
    private final Player leader;

    public PartyCreateEvent(UUID partyId, Player leader) {
        this.partyId = partyId;
        this.leader = leader;
    }

    public UUID getPartyId() {
        return partyId;
    }

    public Player getLeader() {
        return leader;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
