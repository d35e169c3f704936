/*
 * Holds one party's state: a random id, the current leader, members in join order, an open flag
 * and at most one running vote-kick. The constructor adds the leader as the first member. Removing
 * a member also drops the vote-kick if that member was its target or had voted in it. Nothing here
 * is synchronized.
 */
package sk.dalsalio.partyhud.party;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class Party {
    private final UUID id;
    private UUID leader;
    /**
     * Join order is kept, so the first element is the earliest-joined remaining member;
     * PartyService picks the next leader this way.
     */
    private final LinkedHashSet<UUID> members = new LinkedHashSet<>();
    private boolean open;
    private VoteKick voteKick;

    public Party(UUID leader, boolean open) {
        this.id = UUID.randomUUID();
        this.leader = leader;
        this.open = open;
        this.members.add(leader);
    }

    public UUID getId() {
        return id;
    }

    public UUID getLeader() {
        return leader;
    }

    public void setLeader(UUID leader) {
        this.leader = leader;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public Set<UUID> getMembers() {
        // This is a read-only view of the live set, so it changes as members come and go.
        return Collections.unmodifiableSet(members);
    }

    public boolean isMember(UUID uuid) {
        return members.contains(uuid);
    }

    public boolean addMember(UUID uuid, int maxSize) {
        // The size check comes first: with maxSize 4 and four members, even an existing member
        // gets false. Otherwise false means the UUID was already present.
        if (members.size() >= maxSize) return false;
        return members.add(uuid);
    }

    public boolean removeMember(UUID uuid) {
        boolean removed = members.remove(uuid);
        if (voteKick != null) {
            // A vote that loses its target or any voter is dropped whole rather than recounted.
            if (voteKick.target().equals(uuid)) {
                voteKick = null;
            } else if (voteKick.kickVoters().contains(uuid) || voteKick.stayVoters().contains(uuid)) {
                voteKick = null;
            }
        }
        return removed;
    }

    public int size() {
        return members.size();
    }

    public VoteKick getVoteKick() {
        return voteKick;
    }

    public void setVoteKick(VoteKick voteKick) {
        this.voteKick = voteKick;
    }

    /**
     * PartyService changes the voter sets in place. expiresAtMillis is a wall-clock time in epoch
     * milliseconds.
     */
    public record VoteKick(UUID target, Set<UUID> kickVoters, Set<UUID> stayVoters, long expiresAtMillis) {
    }
}
