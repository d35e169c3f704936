/*
 * Holds pending friend requests in memory, mapping each recipient to the set of players who asked
 * them. A concurrent map with concurrent key sets lets threads call it without outside locking.
 */
package sk.dalsalio.partyhud.patch;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FriendRequestStore {
    private final Map<UUID, Set<UUID>> incoming = new ConcurrentHashMap<>();

    public void send(UUID sender, UUID recipient) {
        incoming.computeIfAbsent(recipient, x -> ConcurrentHashMap.newKeySet()).add(sender);
    }

    public boolean has(UUID recipient) {
        Set<UUID> ids = incoming.get(recipient);
        return ids != null && !ids.isEmpty();
    }

    public Set<UUID> getIncoming(UUID recipient) {
        Set<UUID> ids = incoming.get(recipient);
        // Returns a copy, so callers can iterate while requests change.
        return ids == null ? Collections.emptySet() : new HashSet<>(ids);
    }

    public boolean remove(UUID recipient, UUID sender) {
        Set<UUID> set = incoming.get(recipient);
        if (set == null) return false;
        boolean removed = set.remove(sender);
        // Drops an emptied entry, so has() turns false once the last request is removed.
        if (set.isEmpty()) incoming.remove(recipient);
        return removed;
    }

    public void clear(UUID recipient) {
        incoming.remove(recipient);
    }
}
