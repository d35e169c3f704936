/*
 * Holds one invite's leader, target, expiry time and optional party id, plus a random UUID drawn
 * in the constructor that InviteService puts in the "@id" accept and decline commands. The
 * three-argument constructor leaves the party id null, which makes InviteService skip its party-id
 * check. isExpired is true only once the current time is strictly past the deadline.
 */
package sk.dalsalio.partyhud.invite;

import java.time.Instant;
import java.util.UUID;

/**
 * Immutable record of a pending party invite.
 */
public class PartyInvite {

    private final UUID id;
    private final UUID partyId;
    private final UUID leader;
    private final UUID target;
    private final long expiresAtMs;

    public PartyInvite(UUID leader, UUID target, long expiresAtMs) {
        this(leader, target, expiresAtMs, null);
    }

    public PartyInvite(UUID leader, UUID target, long expiresAtMs, UUID partyId) {
        this.id = UUID.randomUUID();
        this.partyId = partyId;
        this.leader = leader;
        this.target = target;
        this.expiresAtMs = expiresAtMs;
    }

    public UUID getId() {
        return id;
    }

    public UUID getPartyId() {
        return partyId;
    }

    public UUID getLeader() {
        return leader;
    }

    public UUID getTarget() {
        return target;
    }

    public long getExpiresAtMs() {
        return expiresAtMs;
    }

    public boolean isExpired() {
        return Instant.now().toEpochMilli() > expiresAtMs;
    }
}
