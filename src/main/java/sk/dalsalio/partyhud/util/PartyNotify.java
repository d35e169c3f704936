/*
 * Sends a gold-and-yellow chat line to a party when a member joins or leaves, skipping the member
 * named and anyone offline.
 */
package sk.dalsalio.partyhud.util;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import sk.dalsalio.partyhud.party.Party;

public final class PartyNotify {
  private PartyNotify() {}

  public static void memberJoined(Party party, UUID member) {
    broadcast(party, member, " joined the party.");
  }

  public static void memberLeft(Party party, UUID member) {
    broadcast(party, member, " left the party.");
  }

  private static void broadcast(Party party, UUID member, String suffix) {
    // A null party or member sends nothing.
    if (party == null || member == null) return;
    String name = resolveName(member);
    String line = ChatColor.GOLD + "[Party] " + ChatColor.YELLOW + name + suffix;
    for (UUID u : party.getMembers()) {
      if (member.equals(u)) continue;
      Player p = Bukkit.getPlayer(u);
      if (p != null && p.isOnline()) {
        p.sendMessage(line);
      }
    }
  }

  private static String resolveName(UUID id) {
    // Uses the cached offline name, falling back to the UUID string when the server has no name
    // for that ID.
    String name = Bukkit.getOfflinePlayer(id).getName();
    return name != null ? name : id.toString();
  }
}
