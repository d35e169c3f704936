/*
 * Keeps process-wide static references to a friend-request store and a friend service so that
 * static callers can send, accept and deny friend requests. The references come from init or are
 * read by reflection from fields named "requests" and "friendService" on an attached listener.
 * While a reference is still null, requests() and friendService() retry that lookup on each call.
 * Sending records the request, tells the requester and pushes a chat prompt to the target.
 * Accepting or denying consumes the stored request. An accept also adds the friendship both ways,
 * and either outcome notifies the requester if they are online.
 */
package sk.dalsalio.partyhud.patch;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import sk.dalsalio.partyhud.friends.FriendRequestChat;
import sk.dalsalio.partyhud.friends.FriendService;

/**
 * Static access to the FriendRequestStore/FriendService instances, either set directly
 * or resolved from an attached listener.
 */
public final class FriendRequestBridge {
    private static volatile FriendRequestStore requests;
    private static volatile FriendService friendService;
    /**
     * Cached reflective field handles, stored after both lookups succeed and reused for later
     * reads of the listener.
     */
    private static volatile Field requestsField;
    private static volatile Field friendServiceField;
    private static volatile Object listenerRef;

    private FriendRequestBridge() {}

    /**
     * A null argument leaves the existing reference in place, so init can fill one slot without
     * clearing the other.
     */
    public static void init(FriendRequestStore store, FriendService service) {
        if (store != null) requests = store;
        if (service != null) friendService = service;
    }

    public static void attachListener(Object listener) {
        if (listener == null) return;
        listenerRef = listener;
        // If both references are already set, the listener is only remembered for later retries.
        if (requests == null || friendService == null) resolveFromListener(listener);
    }

    public static Set<UUID> incoming(UUID playerId) {
        FriendRequestStore store = requests();
        return store == null ? Set.of() : store.getIncoming(playerId);
    }

    public static void send(Player requester, Player target) {
        FriendRequestStore store = requests();
        FriendService service = friendService();
        // Returns silently, with no message, when either dependency is unavailable or a player
        // targets themselves.
        if (store == null || service == null || target == null || requester.equals(target)) return;
        if (service.areFriends(requester.getUniqueId(), target.getUniqueId())) {
            requester.sendMessage("Already friends.");
            return;
        }
        // The store is keyed by recipient, so this adds the requester to the target's incoming
        // set.
        store.send(requester.getUniqueId(), target.getUniqueId());
        requester.sendMessage("Friend request sent to " + target.getName() + ".");
        FriendRequestChat.sendRequest(target, requester.getName());
    }

    public static boolean accept(Player accepter, String targetName) {
        return handle(accepter, targetName, true);
    }

    public static boolean deny(Player denier, String targetName) {
        return handle(denier, targetName, false);
    }

    /**
     * Returns false only for a null player or an empty name. Every other path messages the player
     * and returns true.
     */
    private static boolean handle(Player accepter, String targetName, boolean accept) {
        if (accepter == null || targetName == null || targetName.isEmpty()) return false;
        FriendRequestStore store = requests();
        FriendService service = friendService();
        if (store == null || service == null) {
            accepter.sendMessage(color("&cFriend requests are not available."));
            return true;
        }
        UUID accepterId = accepter.getUniqueId();
        UUID requesterId = resolveRequesterId(accepterId, targetName, store);
        // remove both checks that this request exists and consumes it, so repeating the command
        // with the same name then reports no valid request.
        if (requesterId == null || !store.remove(accepterId, requesterId)) {
            accepter.sendMessage(color("&cNo valid friend request."));
            return true;
        }
        if (accept) {
            // The friendship is recorded in both directions so each player sees the other as a
            // friend.
            service.addFriend(accepterId, requesterId);
            service.addFriend(requesterId, accepterId);
            accepter.sendMessage(color("&aFriend request accepted."));
            notifyRequester(requesterId, accepter.getName(), true);
        } else {
            accepter.sendMessage(color("&cFriend request declined."));
            notifyRequester(requesterId, accepter.getName(), false);
        }
        return true;
    }

    private static void notifyRequester(UUID requesterId, String accepterName, boolean accepted) {
        if (requesterId == null || accepterName == null) return;
        Player requester = Bukkit.getPlayer(requesterId);
        if (requester == null || !requester.isOnline()) return;
        requester.sendMessage(color(accepted
                ? "&a" + accepterName + " accepted your friend request."
                : "&c" + accepterName + " declined your friend request."));
    }

    /**
     * Tries an exact online name first, then a case-insensitive match against the names of pending
     * requesters, then a plain name lookup. The result is not checked against pending requests
     * here; handle does that through store.remove.
     */
    private static UUID resolveRequesterId(UUID accepterId, String targetName, FriendRequestStore store) {
        if (accepterId == null || targetName == null || targetName.isEmpty() || store == null) return null;
        Player online = Bukkit.getPlayerExact(targetName);
        if (online != null) return online.getUniqueId();
        for (UUID incoming : store.getIncoming(accepterId)) {
            if (incoming == null) continue;
            OfflinePlayer offline = Bukkit.getOfflinePlayer(incoming);
            String name = offline == null ? null : offline.getName();
            if (name != null && name.equalsIgnoreCase(targetName)) return incoming;
        }
        // Any failure of the name lookup yields null, which handle reports as no valid request.
        try {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(targetName);
            return offline == null ? null : offline.getUniqueId();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the volatile field once into a local for the fast path. When it is null and a listener
     * is attached, reflection runs again, so a listener field that is filled later is still picked
     * up.
     */
    private static FriendRequestStore requests() {
        FriendRequestStore local = requests;
        if (local != null) return local;
        Object listener = listenerRef;
        if (listener != null) resolveFromListener(listener);
        return requests;
    }

    private static FriendService friendService() {
        FriendService local = friendService;
        if (local != null) return local;
        Object listener = listenerRef;
        if (listener != null) resolveFromListener(listener);
        return friendService;
    }

    // Reads the listener's "requests" and "friendService" fields by reflection.
    private static void resolveFromListener(Object listener) {
        if (listener == null) return;
        try {
            Field reqField = requestsField;
            Field svcField = friendServiceField;
            // Both handles are looked up together. getDeclaredField only searches the listener's
            // own class, not its superclasses.
            if (reqField == null || svcField == null) {
                Class<?> cls = listener.getClass();
                reqField = cls.getDeclaredField("requests");
                reqField.setAccessible(true);
                svcField = cls.getDeclaredField("friendService");
                svcField.setAccessible(true);
                requestsField = reqField;
                friendServiceField = svcField;
            }
            // A null or wrongly typed field value leaves the current reference unchanged. Any
            // thrown failure is swallowed, and callers then see null and report that requests are
            // unavailable.
            Object reqObj = reqField.get(listener);
            if (reqObj instanceof FriendRequestStore) requests = (FriendRequestStore) reqObj;
            Object svcObj = svcField.get(listener);
            if (svcObj instanceof FriendService) friendService = (FriendService) svcObj;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Converts '&' colour codes into chat formatting, e.g. "&c" becomes red.
     */
    private static String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }
}
