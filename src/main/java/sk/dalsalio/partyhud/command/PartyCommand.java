/*
 * Handles the party subcommands of /enohud for players and supplies their tab completion.
 * onCommand checks the sender and permissions and handles a few subcommands before its main
 * switch. It then sends each subcommand to PartyService, InviteService, FriendService or
 * FriendRequestBridge, adding PartyFX effects, chat feedback and a HUD re-render through
 * HudService. An empty argument list, public, open and any unrecognised subcommand all open the
 * party section of the shared menu. Every path of onCommand returns true, and onTabComplete
 * suggests subcommand names and online player names through a shared prefix filter.
 */
package sk.dalsalio.partyhud.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.module.PartyConfig;
import sk.dalsalio.partyhud.effects.PartyFX;
import sk.dalsalio.partyhud.friends.FriendService;
import sk.dalsalio.partyhud.hud.HudService;
import sk.dalsalio.partyhud.invite.InviteService;
import sk.dalsalio.partyhud.party.Party;
import sk.dalsalio.partyhud.party.PartyService;
import sk.dalsalio.partyhud.patch.FriendRequestBridge;
import sk.dalsalio.partyhud.ui.GuiService;
import sk.dalsalio.partyhud.util.ResourcePackChat;
import sk.dalsalio.partyhud.util.VoteKickMessenger;

public class PartyCommand implements CommandExecutor, TabCompleter {

    /**
     * Must be the DalsalioHUD plugin instance: onCommand casts it to reach the shared menu, and it
     * is also the source for PartyConfig lookups.
     */
    private final Plugin plugin;
    private final PartyService partyService;
    private final InviteService inviteService;
    private final FriendService friendService;
    @SuppressWarnings("unused") private final GuiService guiService;
    private final HudService hudService;
    private final PartyFX fx;

    public PartyCommand(Plugin plugin,
                        PartyService partyService,
                        InviteService inviteService,
                        FriendService friendService,
                        GuiService guiService,
                        HudService hudService,
                        PartyFX fx) {
        this.plugin = plugin;
        this.partyService = partyService;
        this.inviteService = inviteService;
        this.friendService = friendService;
        this.guiService = guiService;
        this.hudService = hudService;
        this.fx = fx;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Everything below needs a Player for membership checks and UUIDs; either the use or the
        // admin permission unlocks the command.
        if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
        if (!HudAccess.has(p, "dalsalio.party.use") && !HudAccess.has(p, "dalsalio.party.admin")) {
            p.sendMessage("[Party] You don't have permission."); return true;
        }

        // default: open party section in the shared /enohud GUI
        if (args.length == 0) { ((DalsalioHUD) plugin).menu().party(p); return true; }

        // Lower-casing with the root locale keeps subcommand matching independent of the server's
        // default locale, for example the Turkish dotless i.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // friend sub-commands need the friends permission
        if (sub.equals("friend") && !HudAccess.check(p, "dalsalio.party.friends")) return true;

        // resource-pack helpers
        if (sub.equals("rp") || sub.equals("resourcepack")) { ResourcePackChat.handle(p, args); return true; }

        // friend-related base switches
        if (sub.equals("friend") && !PartyConfig.get(plugin).getBoolean("friends.enabled", true)) {
            // This check runs only after the friends permission check, so players without that
            // permission never learn whether friends are enabled; the config value defaults to
            // enabled.
            p.sendMessage("[Party] Friends are disabled."); return true;
        }

        // Branches that reject bad input send a message and return early; all others fall through
        // to the shared return true after the switch.
        switch (sub) {
            case "create" -> {
                // Only an explicit "open" or "public" second argument makes the party public;
                // "private", any other word, or no word at all creates a private party.
                boolean openCreate = (args.length >= 2)
                        && (args[1].equalsIgnoreCase("open") || args[1].equalsIgnoreCase("public"));
                partyService.createParty(p, openCreate);
                fx.partyCreated(p);
                p.sendMessage(Component.text("[Party] ", NamedTextColor.GOLD)
                        .append(Component.text(openCreate ? "Public party created." : "Private party created.", NamedTextColor.YELLOW)));
                // Redrawing after the state change shows the new party on the creator's HUD right
                // away.
                hudService.renderFor(p);
            }

            case "public", "open" -> {
                ((DalsalioHUD) plugin).menu().party(p);
            }

            case "join" -> {
                if (args.length < 2) { p.sendMessage(Component.text("[Party] Usage: /enohud party join <leader>", NamedTextColor.RED)); return true; }
                String leaderName = args[1];
                Party target = null;
                // Only open parties are searched. The leader's name comes from the offline-player
                // lookup and can be null, so such parties are skipped, and the first
                // case-insensitive match wins.
                for (Party px : partyService.getOpenParties()) {
                    String name = Bukkit.getOfflinePlayer(px.getLeader()).getName();
                    if (name != null && name.equalsIgnoreCase(leaderName)) { target = px; break; }
                }
                if (target == null) { p.sendMessage(Component.text("[Party] No public party found for that leader.", NamedTextColor.RED)); return true; }

                // The size cap comes from party.max-size and defaults to 4; joinParty reports a
                // refused join by returning false.
                int max = PartyConfig.get(plugin).getInt("party.max-size", 4);
                if (!partyService.joinParty(target, p, max)) {
                    p.sendMessage(Component.text("[Party] Could not join (maybe full or already in a party).", NamedTextColor.RED)); return true;
                }
                fx.inviteAccepted(p);
                p.sendMessage(Component.text("[Party] ", NamedTextColor.GOLD)
                        .append(Component.text("Joined Public Party.", NamedTextColor.YELLOW)));
                hudService.renderFor(p);
            }

            case "invite" -> {
                if (args.length < 2) { p.sendMessage(Component.text("Usage: /enohud party invite <player>", NamedTextColor.RED)); return true; }
                // The invite target must be online under its exact name, and the inviter must
                // already belong to a party; delivery and any further feedback are left to
                // InviteService.
                Player target = Bukkit.getPlayerExact(args[1]); if (target == null) { p.sendMessage(Component.text("Player not found.", NamedTextColor.RED)); return true; }
                boolean inParty = partyService.isInParty(p.getUniqueId());
                if (!inParty) { p.sendMessage(Component.text("Create a party first.", NamedTextColor.RED)); return true; }
                inviteService.sendInvite(p, target);
            }

            case "accept" -> {
                // The optional second argument is passed on as-is and is null when absent;
                // InviteService decides which invite that selects.
                String id = args.length >= 2 ? args[1] : null;
                var ok = inviteService.acceptInvite(p, id);
                if (!ok) p.sendMessage(Component.text("[Party] No valid invite.", NamedTextColor.RED));
                // The HUD is redrawn whether or not the accept succeeded.
                hudService.renderFor(p);
            }

            case "decline" -> {
                String id = args.length >= 2 ? args[1] : null;
                var ok = inviteService.declineInvite(p, id);
                if (!ok) p.sendMessage(Component.text("[Party] No valid invite.", NamedTextColor.RED));
            }

            case "leave" -> {
                // The leave effect plays before leaveParty runs, so it plays even when the player
                // was not in a party.
                fx.memberLeft(p);
                boolean ok = partyService.leaveParty(p.getUniqueId(), false);
                if (!ok) p.sendMessage(Component.text("[Party] You are not in a party.", NamedTextColor.RED));
                hudService.renderFor(p);
            }

            case "kick" -> {
                if (args.length < 2) { p.sendMessage(Component.text("Usage: /enohud party kick <player>", NamedTextColor.RED)); return true; }
                // kick decides whether the sender may remove this player; the target is told and
                // gets the kick effect only on success.
                Player t = Bukkit.getPlayerExact(args[1]); if (t == null) { p.sendMessage(Component.text("Player not found.", NamedTextColor.RED)); return true; }
                boolean ok = partyService.kick(p, t.getUniqueId());
                if (!ok) { p.sendMessage(Component.text("[Party] You cannot kick that player.", NamedTextColor.RED)); }
                else { t.sendMessage(Component.text("[Party] You were kicked.", NamedTextColor.RED)); fx.kicked(t); }
            }

            case "promote" -> {
                if (args.length < 2) { p.sendMessage(Component.text("Usage: /enohud party promote <player>", NamedTextColor.RED)); return true; }
                Player t = Bukkit.getPlayerExact(args[1]); if (t == null) { p.sendMessage(Component.text("Player not found.", NamedTextColor.RED)); return true; }
                boolean ok = partyService.promote(p, t.getUniqueId());
                if (ok) {
                    // Both the old and the new leader get the promotion effect.
                    fx.promoted(p); fx.promoted(t);
                    p.sendMessage(Component.text("[Party] New leader: " + t.getName(), NamedTextColor.YELLOW));
                } else p.sendMessage(Component.text("[Party] You cannot promote that player.", NamedTextColor.RED));
            }

            case "votekick" -> {
                if (args.length < 2) {
                    p.sendMessage(Component.text("Usage: /enohud party votekick <player> [kick|stay]", NamedTextColor.RED));
                    return true;
                }
                String targetName = args[1];
                UUID target = null;

                var t = Bukkit.getPlayerExact(targetName);
                if (t != null) target = t.getUniqueId();
                if (target == null) {
                    partyService.getPartyOf(p.getUniqueId()).ifPresent(party -> {
                        for (UUID u : party.getMembers()) {
                            OfflinePlayer op = Bukkit.getOfflinePlayer(u);
                            if (op.getName() != null && op.getName().equalsIgnoreCase(targetName)) { }
                        }
                    });
                }

                // Both voting and starting need the sender's own party, which is also the audience
                // for the start broadcast.
                var my = partyService.getPartyOf(p.getUniqueId());
                if (my.isEmpty()) { p.sendMessage(Component.text("[Party] You are not in a party.", NamedTextColor.RED)); return true; }
                var party = my.get();

                // Party members are matched by name case-insensitively, and a match replaces any
                // id from the online lookup. If no member matches, target keeps the online
                // player's id, so the not-found message appears only when neither lookup found
                // anyone.
                for (UUID u : party.getMembers()) {
                    OfflinePlayer op = Bukkit.getOfflinePlayer(u);
                    if (op.getName() != null && op.getName().equalsIgnoreCase(targetName)) { target = u; break; }
                }
                if (target == null) { p.sendMessage(Component.text("[Party] Player not found in your party.", NamedTextColor.RED)); return true; }

                // A third argument of kick or stay casts a vote, with kick meaning true; anything
                // else, or no third argument, starts a new vote-kick.
                String mode = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "start";

                PartyService.VoteKickResult res;
                if (mode.equals("kick") || mode.equals("stay")) {
                    res = partyService.castVoteKick(p, target, mode.equals("kick"));
                } else {
                    res = partyService.startVoteKick(p, target);
                    // The party is told about the vote only when starting returns a Voted result.
                    if (res instanceof PartyService.VoteKickResult.Voted) VoteKickMessenger.broadcast(party, target);
                }

                // A Voted result reports progress; for example, 2 votes of 3 required prints
                // "(2/3)". A Simple result with code KICKED means the vote passed, any other
                // Simple code is reported as a failure, and other result kinds send nothing.
                if (res instanceof PartyService.VoteKickResult.Voted v) {
                    p.sendMessage(Component.text("[Party] ", NamedTextColor.GOLD)
                            .append(Component.text("Vote-kick: " + name(target) + " (" + v.votes() + "/" + v.required() + ")", NamedTextColor.YELLOW)));
                    fx.voteCast(p);
                } else if (res instanceof PartyService.VoteKickResult.Simple s) {
                    if (s.code().equals("KICKED")) {
                        p.sendMessage(Component.text("[Party] ", NamedTextColor.GOLD)
                                .append(Component.text("Vote passed. " + name(target) + " was kicked.", NamedTextColor.YELLOW)));
                        fx.votePassed(p);
                        // The kicked player may be offline, so the kick effect plays only when
                        // Bukkit.getPlayer finds them.
                        var kicked = Bukkit.getPlayer(target);
                        if (kicked != null) fx.kicked(kicked);
                    } else {
                        p.sendMessage(Component.text("[Party] Vote-kick failed.", NamedTextColor.RED));
                    }
                }
            }

            case "friend" -> {
                // Every friend action needs both an action word and a player argument, so two-word
                // forms get the usage text.
                if (args.length < 3) { p.sendMessage(Component.text("Usage: /enohud party friend <add|remove> <player>", NamedTextColor.RED)); return true; }
                String fsub = args[1].toLowerCase(Locale.ROOT);

                // Accept/deny via FriendRequestBridge
                if (fsub.equals("accept")) { FriendRequestBridge.accept(p, args[2]); return true; }
                if (fsub.equals("deny"))   { FriendRequestBridge.deny(p, args[2]);   return true; }

                // Remove by friend name or UUID
                if (fsub.equals("remove") || fsub.equals("removeconfirm")) { for (UUID id : friendService.getFriends(p.getUniqueId())) { if (friendService.name(id).equalsIgnoreCase(args[2]) || id.toString().equals(args[2])) { friendService.removeFriend(p.getUniqueId(), id); p.sendMessage("Friend removed."); return true; } } p.sendMessage("Friend not found."); return true; }
                // Like the remove branch above, which matches a friend by name case-insensitively
                // or by full UUID string and also works for offline friends, removedeny ends
                // handling here, but it does nothing.
                if (fsub.equals("removedeny")) { return true; }

                // Actions reaching this point are neither accept, deny nor a removal form, so the
                // named player must be online; add then sends the request through
                // FriendRequestBridge.
                Player t = Bukkit.getPlayerExact(args[2]); if (t == null) { p.sendMessage(Component.text("Player must be online for this quick command.", NamedTextColor.RED)); return true; }
                if (fsub.equals("add")) { FriendRequestBridge.send(p, t); p.sendMessage(Component.text("[Friends] Requested: " + t.getName(), NamedTextColor.LIGHT_PURPLE)); }
                else if (fsub.equals("remove")) { friendService.removeFriend(p.getUniqueId(), t.getUniqueId()); p.sendMessage(Component.text("[Friends] Removed: " + t.getName(), NamedTextColor.LIGHT_PURPLE)); }
                else p.sendMessage(Component.text("Usage: /enohud party friend <add|remove> <player>", NamedTextColor.RED));
            }

            // rebuild the HUD quickly
            case "hud" -> { hudService.renderFor(p); p.sendMessage(Component.text("[Party] HUD refreshed.", NamedTextColor.GRAY)); }

            // Unrecognised subcommands open the party menu instead of printing an error.
            default -> ((DalsalioHUD) plugin).menu().party(p);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument is filtered against the fixed subcommand list; the rp and
        // resourcepack helpers are handled in onCommand but are not suggested.
        if (args.length == 1) {
            return prefix(args[0], Arrays.asList("create","open","join","invite","accept","decline","leave","kick","promote","votekick","friend","hud"));
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Friend suggestions are hidden from senders without the friends permission, matching
            // the gate in onCommand.
            if (sub.equals("friend") && !HudAccess.has(sender, "dalsalio.party.friends")) return List.of();
            if (sub.equals("create")) return prefix(args[1], Arrays.asList("public","private"));
            // Join, accept and decline suggest online player names, the same pool used for the
            // player-targeting subcommands below.
            if (sub.equals("join") || sub.equals("accept") || sub.equals("decline")) return onlineNames(args[1]);
            if (sub.equals("invite") || sub.equals("kick") || sub.equals("promote") || sub.equals("votekick")) return onlineNames(args[1]);
            if (sub.equals("friend")) return prefix(args[1], Arrays.asList("add","remove","list"));
        }
        // A third or later argument, or an unmatched subcommand, gets no suggestions.
        return Collections.emptyList();
    }

    // --- helpers ---

    private String name(UUID id) {
        // Falls back to the first eight characters of the UUID when no usable name is known; for
        // example, 123e4567-e89b-12d3-a456-426614174000 gives 123e4567.
        var op = Bukkit.getOfflinePlayer(id);
        String n = (op != null) ? op.getName() : null;
        return (n != null && !n.isBlank()) ? n : id.toString().substring(0, 8);
    }

    /**
     * Suggestions come only from players online right now, in the order the server returns them.
     */
    private List<String> onlineNames(String prefix) {
        ArrayList<String> names = new ArrayList<>();
        for (Player pl : Bukkit.getOnlinePlayers()) names.add(pl.getName());
        return prefix(prefix, names);
    }

    private List<String> prefix(String pfx, List<String> pool) {
        // Case-insensitive prefix match that keeps the pool's order and original casing; an empty
        // prefix returns the whole pool, and "PR" keeps "promote".
        String lc = pfx.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String s : pool) if (s.toLowerCase(Locale.ROOT).startsWith(lc)) out.add(s);
        return out;
    }
}
