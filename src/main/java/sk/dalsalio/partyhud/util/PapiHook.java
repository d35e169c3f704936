/*
 * PlaceholderAPI expansion that answers party and mana placeholders for a player. Each request
 * lowercases the parameter, looks up the player's party through PartyService and maps it to a
 * string, with a fixed fallback when there is no party. Mana values come from ManaService. Indexed
 * party_member_N keys are checked only after the fixed keys fail to match, and anything still
 * unmatched yields null.
 */
package sk.dalsalio.partyhud.util;

import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.partyhud.mana.ManaService;
import sk.dalsalio.partyhud.party.Party;
import sk.dalsalio.partyhud.party.PartyService;

public class PapiHook extends PlaceholderExpansion {
  private final Plugin plugin;
  private final PartyService partyService;
  private final ManaService manaService;

  public PapiHook(Plugin plugin, PartyService partyService, ManaService manaService) {
    this.plugin = plugin;
    this.partyService = partyService;
    this.manaService = manaService;
  }

  @Override
  public String getIdentifier() {
    return "dalsalio";
  }

  @Override
  public String getAuthor() {
    return "ExampleStudio";
  }

  @Override
  public String getVersion() {
    return plugin.getDescription().getVersion();
  }

  @Override
  public boolean persist() {
    // Keeps the expansion registered when PlaceholderAPI reloads.
    return true;
  }

  @Override
  public String onPlaceholderRequest(Player player, String params) {
    // Requests without a player resolve to an empty string.
    if (player == null) return "";
    // Lowercasing makes keys case-insensitive, so PARTY_SIZE matches party_size.
    String key = params.toLowerCase();
    switch (params.toLowerCase()) {
      case "party_in" -> {
        return String.valueOf(partyService.getPartyOf(player.getUniqueId()).isPresent());
      }
      case "party_size" -> {
        return partyService.getPartyOf(player.getUniqueId()).map(p -> String.valueOf(p.size())).orElse("0");
      }
      case "party_leader" -> {
        return partyService.getPartyOf(player.getUniqueId()).map(p -> {
          Player l = player.getServer().getPlayer(p.getLeader());
          // A leader who is not online is shown as their UUID string.
          return l != null ? l.getName() : p.getLeader().toString();
        }).orElse("-");
      }
      case "party_is_leader" -> {
        return partyService.getPartyOf(player.getUniqueId())
            .map(p -> String.valueOf(p.getLeader().equals(player.getUniqueId()))).orElse("false");
      }
      case "party_open" -> {
        return partyService.getPartyOf(player.getUniqueId())
            .map(p -> String.valueOf(p.isOpen())).orElse("false");
      }
      case "party_id" -> {
        return partyService.getPartyOf(player.getUniqueId())
            .map(p -> p.getId().toString()).orElse("");
      }
      case "party_members_online" -> {
        return partyService.getPartyOf(player.getUniqueId()).map(p -> {
          int c = 0;
          for (UUID m : p.getMembers()) {
            Player pm = player.getServer().getPlayer(m);
            // Counts only members whose Player object reports online, so the total can be below
            // party_size.
            if (pm != null && pm.isOnline()) c++;
          }
          return String.valueOf(c);
        }).orElse("0");
      }
      case "party_votekick_active" -> {
        return partyService.getPartyOf(player.getUniqueId())
            .map(p -> String.valueOf(p.getVoteKick() != null)).orElse("false");
      }
      case "party_votekick_target" -> {
        return partyService.getPartyOf(player.getUniqueId()).map(p -> {
          Party.VoteKick vk = p.getVoteKick();
          if (vk == null) return "";
          Player t = player.getServer().getPlayer(vk.target());
          return t != null ? t.getName() : vk.target().toString();
        }).orElse("");
      }
      case "party_votekick_votes_kick" -> {
        return partyService.getPartyOf(player.getUniqueId()).map(p -> {
          Party.VoteKick vk = p.getVoteKick();
          // With no vote running, both vote counts report 0.
          return vk == null ? "0" : String.valueOf(vk.kickVoters().size());
        }).orElse("0");
      }
      case "party_votekick_votes_stay" -> {
        return partyService.getPartyOf(player.getUniqueId()).map(p -> {
          Party.VoteKick vk = p.getVoteKick();
          return vk == null ? "0" : String.valueOf(vk.stayVoters().size());
        }).orElse("0");
      }
      case "party_votekick_required" -> {
        // The required vote count depends only on the current party size, not on whether a vote is
        // running.
        return partyService.getPartyOf(player.getUniqueId())
            .map(p -> String.valueOf(requiredKickVotes(p.size()))).orElse("0");
      }
      case "party_votekick_seconds_left" -> {
        return partyService.getPartyOf(player.getUniqueId()).map(p -> {
          Party.VoteKick vk = p.getVoteKick();
          if (vk == null) return "0";
          // The value is clamped at zero, so an expired vote that has not been cleared shows 0
          // rather than a negative number.
          long leftMs = Math.max(0L, vk.expiresAtMillis() - System.currentTimeMillis());
          // Rounds up, so 1500 ms left gives 2 and 1 ms left gives 1.
          return String.valueOf((int) Math.ceil(leftMs / 1000.0));
        }).orElse("0");
      }
      case "mana" -> {
        return String.valueOf(manaService.getMana(player));
      }
      case "mana_max" -> {
        return String.valueOf(manaService.getMaxMana(player));
      }
    }
    
    if (key.startsWith("party_member_")) {
      try {
        // Member indexes are 1-based, so party_member_1 gives idx 0; a non-numeric suffix throws
        // and falls through to null.
        int idx = Integer.parseInt(key.substring("party_member_".length())) - 1;
        Optional<Party> party = partyService.getPartyOf(player.getUniqueId());
        if (party.isEmpty()) return "";
        Party p = party.get();
        // Out-of-range indexes, including 0 and negatives, give an empty string.
        if (idx < 0 || idx >= p.getMembers().size()) return "";
        // Copies the member collection so it can be indexed; the order follows the collection's
        // iteration order.
        UUID member = new ArrayList<>(p.getMembers()).get(idx);
        Player pm = player.getServer().getPlayer(member);
        return pm != null ? pm.getName() : member.toString();
      } catch (NumberFormatException ignored) { }
    }
    
    // Null reports the placeholder as unknown to PlaceholderAPI.
    return null;
  }

  /**
   * Maps party size to the number of kick votes shown as required: 4 or more need 3, 3 needs 2,
   * and 2 or fewer need 1.
   */
  private int requiredKickVotes(int size) {
    if (size >= 4) return 3;
    if (size == 3) return 2;
    return 1;
  }
}
