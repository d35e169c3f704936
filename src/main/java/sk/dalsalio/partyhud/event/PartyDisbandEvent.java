/*
 * Bukkit event carrying only the id of a disbanded party; both handler accessors return one static
 * list shared by every instance, as Bukkit's event registration expects.
 */
package sk.dalsalio.partyhud.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class PartyDisbandEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID partyId;

    public PartyDisbandEvent(UUID partyId) {
        this.partyId = partyId;
    }

    public UUID getPartyId() {
        return partyId;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
