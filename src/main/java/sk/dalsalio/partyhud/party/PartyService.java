/*
 * Keeps track of which player belongs to which party and handles creating, joining, leaving,
 * disbanding, kicking, promoting and vote-kicking. Two concurrent maps are used together: each
 * member's UUID points to a party id, and each party id points to its Party, so every lookup goes
 * through both maps. Each change updates the Party object first, then the membership map, and then
 * fires the matching Bukkit event inside a try block that swallows any failure. Leader handover,
 * vote-kick thresholds and listing open parties are all worked out from the Party's live member
 * set.
 */
package sk.dalsalio.partyhud.party;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.module.PartyConfig;
import sk.dalsalio.partyhud.event.PartyCreateEvent;
import sk.dalsalio.partyhud.event.PartyDisbandEvent;
import sk.dalsalio.partyhud.event.PartyJoinEvent;
import sk.dalsalio.partyhud.event.PartyLeaveEvent;
import sk.dalsalio.partyhud.util.PartyNotify;

public class PartyService {
    private final Plugin plugin;

    /**
     * Maps a player UUID to the id of their party. A player appears here only while the party in
     * parties still exists, and getPartyOf cleans up any entry that points to a removed party.
     */
    private final Map<UUID, UUID> membership = new ConcurrentHashMap<>();
    private final Map<UUID, Party> parties = new ConcurrentHashMap<>();

    public PartyService(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Looks the player up in both maps. If the membership entry points to a party that is no
     * longer registered, the entry is removed, so the next lookup takes the fast empty path.
     */
    public Optional<Party> getPartyOf(UUID uuid) {
        UUID partyId = membership.get(uuid);
        if (partyId == null) return Optional.empty();
        Party party = parties.get(partyId);
        if (party == null) {
            membership.remove(uuid);
            return Optional.empty();
        }
        return Optional.of(party);
    }

    /**
     * Checks only the membership map, so it can still report true for a stale entry that
     * getPartyOf has not cleaned up yet.
     */
    public boolean isInParty(UUID uuid) {
        return membership.containsKey(uuid);
    }

    public Party createParty(Player leader, boolean open) {
        HudAccess.require(leader, "dalsalio.party.use");
        // ochrana: ak je už v party, odíde z nej
        getPartyOf(leader.getUniqueId()).ifPresent(p -> leaveParty(leader.getUniqueId(), true));

        // The party is registered before the create event fires, so listeners can already find it
        // through getPartyOf.
        Party party = new Party(leader.getUniqueId(), open);
        parties.put(party.getId(), party);
        membership.put(leader.getUniqueId(), party.getId());

        // API: create party hook
        try {
            org.bukkit.Bukkit.getPluginManager().callEvent(new PartyCreateEvent(party.getId(), leader));
        } catch (Throwable ignored) {}

        if (open) {
            // Global broadcast pre public party
            try { broadcastPublicPartyCreated(party, leader); } catch (Throwable ignored) {}
        }
        return party;
    }

    /**
     * The maxSize passed in is only a default. When the HUD API is present, partyLimit can replace
     * it for this particular party.
     */
    public boolean joinParty(Party party, Player joiner, int maxSize) {
        // allow override via API hooks
        var hud = DalsalioHUD.getInstance();
        if (hud != null && hud.api() != null) {
            maxSize = hud.api().partyLimit(party.getId(), maxSize);
        }

        if (!HudAccess.has(joiner, "dalsalio.party.use")) return false;
        if (isInParty(joiner.getUniqueId())) return false;
        // The membership entry is written only after addMember accepts the player, so a full party
        // never leaves behind an entry for someone it rejected.
        if (!party.addMember(joiner.getUniqueId(), maxSize)) return false;
        membership.put(joiner.getUniqueId(), party.getId());

        // Notify party members
        PartyNotify.memberJoined(party, joiner.getUniqueId());

        // API: join hook
        try {
            org.bukkit.Bukkit.getPluginManager().callEvent(new PartyJoinEvent(party.getId(), joiner));
        } catch (Throwable ignored) {}

        return true;
    }

    public void disbandParty(Party party) {
        // remove members
        HashSet<UUID> members = new HashSet<>(party.getMembers());
        for (UUID m : members) {
            membership.remove(m);
        }
        parties.remove(party.getId());
        // the leader too: when the last member leaves, the emptied party still names that member as its leader
        members.add(party.getLeader());

        // API: close party hook
        try {
            org.bukkit.Bukkit.getPluginManager().callEvent(new PartyDisbandEvent(party.getId(), members));
        } catch (Throwable ignored) {}
    }

    public boolean leaveParty(UUID member, boolean silent) {
        var pOpt = getPartyOf(member);
        if (pOpt.isEmpty()) return false;
        Party party = pOpt.get();
        // Worked out before removeMember, because after removal the leaver can no longer be
        // compared against the remaining members.
        boolean wasLeader = party.getLeader().equals(member);

        party.removeMember(member);

        // Notify remaining party members
        PartyNotify.memberLeft(party, member);
        membership.remove(member);

        // API: leave hook
        try {
            // getPlayer returns null for players who are offline, so no leave event fires for
            // someone who leaves while offline.
            var p = org.bukkit.Bukkit.getPlayer(member);
            if (p != null) {
                org.bukkit.Bukkit.getPluginManager().callEvent(new PartyLeaveEvent(party.getId(), p));
            }
        } catch (Throwable ignored) {}

        // If the leaver was the last member, the party is disbanded and the leader-handover step
        // below is skipped.
        if (party.size() <= 0) {
            // empty -> disband
            disbandParty(party);
            return true;
        }

        if (wasLeader) {
            // The new leader is whichever member the Party's member collection gives first. The
            // silent flag only stops the message to that player and does not stop the handover.
            UUID nextLeader = party.getMembers().stream().findFirst().orElse(null);
            if (nextLeader != null) {
                party.setLeader(nextLeader);
                Player np = org.bukkit.Bukkit.getPlayer(nextLeader);
                if (np != null && np.isOnline() && !silent) {
                    np.sendMessage("§6[Party] §eYou are now the leader.");
                }
            }
        }

        var cfg = PartyConfig.get(plugin);
        // Off by default. When turned on, a party with one member left, for example two members
        // where one leaves, is disbanded right away.
        if (cfg.getBoolean("party.disband-when-alone", false) && party.size() <= 1) {
            disbandParty(party);
        }
        return true;
    }

    public boolean kick(Player issuer, UUID target) {
        var pOpt = getPartyOf(issuer.getUniqueId());
        if (pOpt.isEmpty()) return false;
        Party party = pOpt.get();
        // The leader can kick, and so can anyone with the admin permission, but only within the
        // issuer's own party.
        if (!party.getLeader().equals(issuer.getUniqueId()) && !HudAccess.has(issuer, "dalsalio.party.admin")) return false;
        return forceKick(party, target);
    }

    /**
     * Runs no permission or vote checks; callers do that. It refuses to remove the leader, which
     * is why a vote against the leader ends as FAILED.
     */
    public boolean forceKick(Party party, UUID target) {
        if (!party.isMember(target)) return false;
        if (target.equals(party.getLeader())) return false;
        party.removeMember(target);
        membership.remove(target);
        Player kicked = Bukkit.getPlayer(target);
        if (kicked != null) Bukkit.getPluginManager().callEvent(new PartyLeaveEvent(party.getId(), kicked));
        return true;
    }

    public boolean promote(Player issuer, UUID target) {
        var pOpt = getPartyOf(issuer.getUniqueId());
        if (pOpt.isEmpty()) return false;
        Party party = pOpt.get();
        if (!party.getLeader().equals(issuer.getUniqueId()) && !HudAccess.has(issuer, "dalsalio.party.admin")) return false;
        if (!party.isMember(target)) return false;
        party.setLeader(target);
        return true;
    }

    /**
     * Sends global party-created message with clickable {@code [PUBLIC PARTIES]} label to players not in a party.
     */
    private void broadcastPublicPartyCreated(Party party, Player leader) {
        var cfg = PartyConfig.get(plugin);
        // Enabled unless the config sets it to false.
        if (!cfg.getBoolean("party.public-broadcast.enabled", true)) return;

        String leaderName = leader.getName() != null ? leader.getName() : leader.getUniqueId().toString();

        // The hover text lists every member when the party is created. Right after createParty
        // that is only the leader.
        TextComponent hover = Component.text("Members:", NamedTextColor.GRAY);
        for (UUID member : party.getMembers()) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(member);
            String name = op.getName() != null ? op.getName() : member.toString();
            hover = hover.append(Component.newline()).append(Component.text(" - " + name, NamedTextColor.WHITE));
        }

        Component message = Component.text("[Party] ", NamedTextColor.GOLD)
                .append(Component.text("Vytvorená ", NamedTextColor.YELLOW))
                .append(Component.text("Public Party", NamedTextColor.GREEN))
                .append(Component.text(" od ", NamedTextColor.YELLOW))
                .append(Component.text(leaderName, NamedTextColor.AQUA))
                .append(Component.text(" — ", NamedTextColor.YELLOW))
                .append(Component.text("[PUBLIC PARTIES]", NamedTextColor.GREEN))
                .clickEvent(ClickEvent.runCommand("/enohud party public"))
                .hoverEvent(HoverEvent.showText(hover));

        for (Player online : Bukkit.getOnlinePlayers()) {
            // Only players outside any party receive the message, so the leader who just created
            // the party never sees it.
            if (!isInParty(online.getUniqueId())) {
                online.sendMessage(message);
            }
        }
    }

    /**
     * Returns the live values view of the map, so later changes to parties show up in it.
     */
    public Collection<Party> getParties() {
        return parties.values();
    }

    public List<Party> getOpenParties() {
        ArrayList<Party> out = new ArrayList<>();
        for (Party p : parties.values()) {
            if (p.isOpen() && p.size() > 0) out.add(p);
        }
        // Bigger parties come first, and parties of equal size are ordered by leader name,
        // ignoring case. For example, sizes 3, 5 and 3 sort as 5 and then the two size-3 parties
        // by leader name.
        out.sort((a, b) -> {
            int s = Integer.compare(b.size(), a.size());
            if (s != 0) return s;
            return name(a.getLeader()).compareToIgnoreCase(name(b.getLeader()));
        });
        return out;
    }

    /**
     * Falls back to the UUID string when the server has no name for the player.
     */
    private String name(UUID uuid) {
        OfflinePlayer op = org.bukkit.Bukkit.getOfflinePlayer(uuid);
        return op.getName() != null ? op.getName() : uuid.toString();
    }

    /**
     * Vote-kick result.
     */
    public interface VoteKickResult {
        VoteKickResult NOT_IN_PARTY = new Simple("NOT_IN_PARTY");
        VoteKickResult TARGET_NOT_IN_PARTY = new Simple("TARGET_NOT_IN_PARTY");
        VoteKickResult CANNOT_TARGET_SELF = new Simple("CANNOT_TARGET_SELF");
        VoteKickResult FAILED = new Simple("FAILED");
        VoteKickResult KICKED = new Simple("KICKED");

        static VoteKickResult VOTED(int votes, int needed) {
            return new Voted(votes, needed);
        }

        /**
         * Because records compare by value, Simple("FAILED") equals the FAILED constant.
         */
        record Simple(String code) implements VoteKickResult {}
        /**
         * votes is the current number of kick votes, and required is the threshold from
         * requiredKickVotes at the moment the vote was cast.
         */
        record Voted(int votes, int required) implements VoteKickResult {}
    }

    /**
     * Starts a vote to kick the target, or adds the issuer's kick vote to the running one.
     */
    public VoteKickResult startVoteKick(Player issuer, UUID target) {
        var pOpt = getPartyOf(issuer.getUniqueId());
        if (pOpt.isEmpty()) return VoteKickResult.NOT_IN_PARTY;
        Party party = pOpt.get();
        if (!party.isMember(target)) return VoteKickResult.TARGET_NOT_IN_PARTY;
        if (target.equals(issuer.getUniqueId())) return VoteKickResult.CANNOT_TARGET_SELF;

        long now = System.currentTimeMillis();
        var cfg = PartyConfig.get(plugin);
        int timeout = cfg.getInt("party.votekick-timeout-seconds", 45);

        Party.VoteKick vk = party.getVoteKick();
        // Starts a fresh vote when there is no vote, when the current one has expired, or when it
        // targets someone else. In that case any vote already running against another member is
        // thrown away.
        if (vk == null || vk.expiresAtMillis() < now || !vk.target().equals(target)) {
            // The timeout is widened to long before being multiplied, so large configured values
            // do not overflow int. With the default of 45 the vote expires at now plus 45000 ms.
            vk = new Party.VoteKick(target, new HashSet<>(), new HashSet<>(), now + (timeout * 1000L));
        }

        vk.kickVoters().add(issuer.getUniqueId());
        // Moves the issuer's vote out of the stay side, so one player never counts on both sides.
        vk.stayVoters().remove(issuer.getUniqueId());
        party.setVoteKick(vk);

        int needed = requiredKickVotes(party);
        if (vk.kickVoters().size() >= needed) {
            boolean ok = forceKick(party, target);
            // The vote is cleared even if forceKick failed, so a vote against the leader does not
            // stay open.
            party.setVoteKick(null);
            return ok ? VoteKickResult.KICKED : VoteKickResult.FAILED;
        }

        return VoteKickResult.VOTED(vk.kickVoters().size(), needed);
    }


    public VoteKickResult castVoteKick(Player issuer, UUID target, boolean kick) {
        var pOpt = getPartyOf(issuer.getUniqueId());
        if (pOpt.isEmpty()) return VoteKickResult.NOT_IN_PARTY;
        Party party = pOpt.get();
        Party.VoteKick vk = party.getVoteKick();
        long now = System.currentTimeMillis();
        // Accepts a ballot only for the vote that is currently running and has not expired,
        // against the same target. The target cannot vote on their own kick.
        if (vk == null || vk.expiresAtMillis() < now || !vk.target().equals(target)) return VoteKickResult.FAILED;
        if (issuer.getUniqueId().equals(target)) return VoteKickResult.FAILED;

        // Switching sides is allowed: a player's vote is moved from one set to the other instead
        // of being added twice.
        if (kick) {
            vk.kickVoters().add(issuer.getUniqueId());
            vk.stayVoters().remove(issuer.getUniqueId());
        } else {
            vk.stayVoters().add(issuer.getUniqueId());
            vk.kickVoters().remove(issuer.getUniqueId());
        }

        int needed = requiredKickVotes(party);
        if (vk.kickVoters().size() >= needed) {
            boolean ok = forceKick(party, target);
            party.setVoteKick(null);
            return ok ? VoteKickResult.KICKED : VoteKickResult.FAILED;
        }
        return VoteKickResult.VOTED(vk.kickVoters().size(), needed);
    }

    /**
     * Alias for {@link #startVoteKick(Player, UUID)}.
     */
    public VoteKickResult voteKick(Player issuer, UUID target) {
        return startVoteKick(issuer, target);
    }

    /**
     * The threshold uses the party's current size, which includes the target. A party of 4 or more
     * needs 3 votes, a party of 3 needs 2, and a party of 2 needs only 1, so the first vote in a
     * two-player party kicks right away.
     */
    private int requiredKickVotes(Party party) {
        int size = party.size();
        if (size >= 4) return 3;
        if (size == 3) return 2;
        return 1;
    }
}
