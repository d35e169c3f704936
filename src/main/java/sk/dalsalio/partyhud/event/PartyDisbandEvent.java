/*
 * A Bukkit event that carries a party's UUID and a set of member UUIDs to listeners, which are
 * tracked through one static handler list shared by every instance.
 */
package sk.dalsalio.partyhud.event;

import java.util.Set;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class PartyDisbandEvent extends Event {

    /**
     * Bukkit needs one list per event class, returned from both getHandlers and getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID partyId;
    private final Set<UUID> members;

    public PartyDisbandEvent(UUID partyId, Set<UUID> members) {
        this.partyId = partyId;
        this.members = members;
    }

    public UUID getPartyId() {
        return partyId;
    }

    public Set<UUID> getMembers() {
        return members;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this static method reflectively when registering listeners for this event
     * class.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
