/*
 * Keeps at most one pending party invite per target player, in a concurrent map keyed by the
 * target's UUID, and runs it from sending to acceptance, decline or expiry. sendInvite checks both
 * players and the sender's leadership, stores the invite, then offers it two ways: chat buttons
 * that run an "@id" command, and an optional popup from the core plugin's prompt system. Both
 * paths go through acceptInvite or declineInvite, which find the invite with getInvite and pick it
 * out with matches. Expired invites are dropped lazily by getInvite and also by a repeating sweep
 * that startExpiryTask schedules and close cancels.
 */
package sk.dalsalio.partyhud.invite;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.module.PartyConfig;
import sk.dalsalio.partyhud.effects.PartyFX;
import sk.dalsalio.partyhud.party.Party;
import sk.dalsalio.partyhud.party.PartyService;

/**
 * Runs party invites. Handles sending, accepting, declining, and auto-expiry.
 */
public class InviteService {

    private final Plugin plugin;
    private final PartyService partyService;
    private final PartyFX fx;

    // Pending invites: target UUID -> PartyInvite (one pending at a time per player)
    private final Map<UUID, PartyInvite> pending = new ConcurrentHashMap<>();

    /**
     * Repeating sweep task; null until startExpiryTask runs and again after close.
     */
    private BukkitTask expiryTask;

    public InviteService(Plugin plugin, PartyService partyService, PartyFX fx) {
        this.plugin = plugin;
        this.partyService = partyService;
        this.fx = fx;
    }

    /**
     * Treats an expired entry as absent and removes it, so callers never see an invite past its
     * deadline even between sweeps.
     */
    public Optional<PartyInvite> getInvite(UUID target) {
        PartyInvite inv = pending.get(target);
        if (inv == null) return Optional.empty();
        if (inv.isExpired()) {
            // The two-argument remove deletes the entry only if it still maps to this same invite,
            // so a newer invite stored for the target meanwhile is kept.
            pending.remove(target, inv);
            return Optional.empty();
        }
        return Optional.of(inv);
    }

    public void removeInvite(UUID target) {
        pending.remove(target);
    }

    /**
     * Sends an invite from the leader to a target. Returns true if the invite was sent successfully.
     */
    public boolean sendInvite(Player sender, Player target) {
        // Checks return false in order, and only the pending-invite case tells the sender why.
        if (!sender.isOnline() || !target.isOnline()) return false;
        if (!HudAccess.has(sender, "dalsalio.party.use") || !HudAccess.has(target, "dalsalio.party.use"))
            return false;

        // Already in a party
        if (partyService.getPartyOf(target.getUniqueId()).isPresent()) return false;

        // Already has a pending invite
        if (getInvite(target.getUniqueId()).isPresent()) {
            sender.sendMessage(Component.text("[Party] That player already has a pending invitation.", NamedTextColor.YELLOW));
            return false;
        }

        // Check if sender is trying to invite themselves
        if (sender.getUniqueId().equals(target.getUniqueId())) {
            return false;
        }

        // Get sender's party
        var senderParty = partyService.getPartyOf(sender.getUniqueId());
        if (senderParty.isEmpty()) {
            return false; // Can't invite without a party
        }

        var party = senderParty.get();
        if (!party.getLeader().equals(sender.getUniqueId())) {
            return false; // Only leader can invite
        }

        // Clamps the configured timeout to 5..600 seconds, for example 1000 becomes 600, 2 becomes
        // 5, and an unset value gives 60, which adds 60000 ms to the current time.
        long timeout = Math.max(5, Math.min(600, PartyConfig.get(plugin).getLong("party.invite-timeout-seconds", 60)));
        long expiresMs = Instant.now().toEpochMilli() + timeout * 1000;

        PartyInvite invite = new PartyInvite(sender.getUniqueId(), target.getUniqueId(), expiresMs, party.getId());
        // Any earlier entry here was expired, because getInvite above returned empty, so put only
        // replaces a stale invite.
        pending.put(target.getUniqueId(), invite);

        // Send clickable components to target
        Component message = Component.text("[Party] ", NamedTextColor.GOLD)
                .append(Component.text("You have been invited by ", NamedTextColor.YELLOW))
                .append(Component.text(sender.getName(), NamedTextColor.AQUA));

        // The click command carries "@" plus the invite's UUID, which matches accepts as an exact
        // match for this invite.
        Component acceptBtn = Component.text("[ACCEPT]", NamedTextColor.GREEN)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/enohud party accept @" + invite.getId()));

        Component declineBtn = Component.text("[DECLINE]", NamedTextColor.RED)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/enohud party decline @" + invite.getId()));

        Component timer = Component.text("(expires in " + timeout + "s)", NamedTextColor.GRAY);

        Component full = acceptBtn
                .append(Component.space())
                .append(declineBtn)
                .append(Component.space())
                .append(timer);

        target.sendMessage(message);
        target.sendMessage(full);

        // Runs after the invite is stored, because showPopup first checks through current that
        // this invite is the one mapped to the target.
        showPopup(target, invite, false);
        fx.inviteReceived(target);

        sender.sendMessage(
                Component.text("[Party] ", NamedTextColor.GOLD)
                        .append(Component.text("Invite sent to ", NamedTextColor.YELLOW))
                        .append(Component.text(target.getName(), NamedTextColor.AQUA)));
        fx.inviteSent(sender);

        return true;
    }

    /**
     * Accepts the pending invite, optionally matched by "@inviteId" or the leader's name.
     */
    public boolean acceptInvite(Player target, String inviteId) {
        // The leader is looked up by UUID and may be null if offline; matches still accepts a null
        // or "@id" argument in that case.
        if (!HudAccess.check(target, "dalsalio.party.use")) return false;

        var inviteOpt = getInvite(target.getUniqueId());
        if (inviteOpt.isEmpty()) return false;

        PartyInvite invite = inviteOpt.get();
        Player leaderPlayer = Bukkit.getPlayer(invite.getLeader());
        if (!matches(invite, leaderPlayer, inviteId)) return false;

        // Leader offline
        if (leaderPlayer == null || !leaderPlayer.isOnline()) {
            removeInvite(target.getUniqueId());
            target.sendMessage(Component.text("[Party] Leader is offline.", NamedTextColor.RED));
            return false;
        }

        if (!matches(invite, leaderPlayer, inviteId)) {
            target.sendMessage(Component.text("[Party] This invite is not from that player.", NamedTextColor.RED));
            return false;
        }

        // Find the party (same party the invite came from)
        var partyOpt = partyService.getPartyOf(leaderPlayer.getUniqueId());
        // Rejects the invite if the leader lost the party or its leadership, or the party's id
        // differs from the stored one; a null stored party id skips only the id check.
        if (partyOpt.isEmpty()
                || !partyOpt.get().getLeader().equals(invite.getLeader())
                || (invite.getPartyId() != null && !partyOpt.get().getId().equals(invite.getPartyId()))) {
            // Party no longer exists or leader changed
            removeInvite(target.getUniqueId());
            target.sendMessage(Component.text("[Party] That party no longer exists.", NamedTextColor.RED));
            return false;
        }

        // The maximum size defaults to 7 and is passed to joinParty; if the join fails the invite
        // stays pending until it expires.
        int maxSize = PartyConfig.get(plugin).getInt("party.max-size", 7);
        if (!partyService.joinParty(partyOpt.get(), target, maxSize)) {
            target.sendMessage(Component.text("[Party] Could not join (already in party or party full).", NamedTextColor.RED));
            return false;
        }

        removeInvite(target.getUniqueId());
        target.sendMessage(Component.text("[Party] ", NamedTextColor.GOLD)
                .append(Component.text(target.getName() + " joined the party.", NamedTextColor.YELLOW)));
        fx.memberJoined(target);
        return true;
    }

    /**
     * Declines an invite.
     */
    public boolean declineInvite(Player target, String inviteId) {
        // Unlike accept, decline needs no permission check and works while the leader is offline;
        // the leader is told only if online.
        var inviteOpt = getInvite(target.getUniqueId());
        if (inviteOpt.isEmpty()) return false;
        PartyInvite invite = inviteOpt.get();

        Player leaderPlayer = Bukkit.getPlayer(invite.getLeader());
        if (!matches(invite, leaderPlayer, inviteId)) return false;

        if (leaderPlayer != null && leaderPlayer.isOnline()) {
            leaderPlayer.sendMessage(
                    Component.text("[Party] ", NamedTextColor.GOLD)
                            .append(Component.text(target.getName() + " declined your invite.", NamedTextColor.YELLOW)));
        }

        removeInvite(target.getUniqueId());
        target.sendMessage(Component.text("[Party] Invite declined.", NamedTextColor.GRAY));
        return true;
    }

    private void broadcastToParty(Party party, Component message) {
        for (UUID uid : party.getMembers()) {
            Player p = Bukkit.getPlayer(uid);
            if (p != null && p.isOnline()) p.sendMessage(message);
        }
    }

    private boolean matches(PartyInvite invite, Player leaderPlayer, String inviteId) {
        return inviteId == null
                || inviteId.equals("@" + invite.getId())
                || (!inviteId.startsWith("@") && leaderPlayer != null && leaderPlayer.getName().equalsIgnoreCase(inviteId));
    }

    /**
     * Compares by reference, so only the exact object stored for the target counts, and then
     * requires the target to still be free and the leader to still lead the same party.
     */
    public boolean current(Player target, PartyInvite invite) {
        if (getInvite(target.getUniqueId()).orElse(null) != invite) return false;
        if (!target.isOnline()
                || !HudAccess.has(target, "dalsalio.party.use")
                || partyService.getPartyOf(target.getUniqueId()).isPresent()) return false;
        Player leader = Bukkit.getPlayer(invite.getLeader());
        var party = partyService.getPartyOf(invite.getLeader()).orElse(null);
        return leader != null
                && leader.isOnline()
                && party != null
                && party.getLeader().equals(invite.getLeader())
                && (invite.getPartyId() == null || party.getId().equals(invite.getPartyId()));
    }

    public void showPopup(Player target, PartyInvite invite, boolean force) {
        // Without the core plugin or its prompt system no popup appears, but the chat buttons
        // still work.
        if (!(plugin instanceof DalsalioHUD core) || core.prompts() == null) return;
        if (!current(target, invite)) return;
        // The config toggle only blocks automatic popups; passing force shows the popup even when
        // it is disabled.
        if (!force && !core.cfg().getBoolean("social.party-invite-popup", true)) return;
        // Non-null here because current already required the leader to be online.
        Player leader = Bukkit.getPlayer(invite.getLeader());
        core.prompts().offer(
                target,
                "PARTY INVITATION",
                invite,
                leader.getName(),
                "invites you to their party",
                invite.getExpiresAtMs(),
                () -> current(target, invite),
                accepted -> {
                    // Checked again at click time because the invite may have expired, been
                    // replaced or been answered in chat since the popup appeared.
                    if (!current(target, invite)) return;
                    if (accepted) {
                        acceptInvite(target, "@" + invite.getId());
                    } else {
                        declineInvite(target, "@" + invite.getId());
                    }
                });
        // Only a forced call opens the prompt immediately; otherwise it is just queued with the
        // prompt system.
        if (force) core.prompts().show(target);
    }

    public void close() {
        if (expiryTask != null) {
            expiryTask.cancel();
            expiryTask = null;
        }
        // Clearing drops all pending invites, so prompts still open fail their current check and
        // do nothing when clicked.
        pending.clear();
    }

    /**
     * Start periodic expiry checking.
     */
    public void startExpiryTask() {
        // Cancelling any earlier task keeps a second call from leaving two sweeps running.
        if (expiryTask != null) expiryTask.cancel();

        expiryTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (pending.isEmpty()) return;

            long now = Instant.now().toEpochMilli();
            // Runs every 40 ticks, which is 2 seconds at the normal 20 ticks per second, removing
            // invites whose deadline has passed.
            pending.entrySet().removeIf(entry -> entry.getValue().getExpiresAtMs() < now);
        }, 40L, 40L); // check every 2 seconds
    }
}
