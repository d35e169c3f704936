/*
 * Builds an Adventure chat line announcing a kick vote, with clickable KICK and STAY buttons, and
 * sends it to each online party member except the target.
 */
package sk.dalsalio.partyhud.util;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import sk.dalsalio.partyhud.party.Party;

public final class VoteKickMessenger {
  private VoteKickMessenger() {}

  public static void broadcast(Party party, UUID target) {
    OfflinePlayer targetOffline = Bukkit.getOfflinePlayer(target);
    // When no name is known, the UUID string is used in the text and in both commands.
    String name = targetOffline.getName() != null ? targetOffline.getName() : target.toString();

    Component kick = Component.text("[KICK]", NamedTextColor.RED)
        .hoverEvent(HoverEvent.showText(Component.text("Vote to kick " + name, NamedTextColor.RED)))
        .clickEvent(ClickEvent.runCommand("/enohud party votekick " + name + " kick"));

    Component stay = Component.text("[STAY]", NamedTextColor.GREEN)
        .hoverEvent(HoverEvent.showText(Component.text("Vote to keep " + name, NamedTextColor.GREEN)))
        .clickEvent(ClickEvent.runCommand("/enohud party votekick " + name + " stay"));

    Component line = Component.text("[Party] ", NamedTextColor.GOLD)
        .append(Component.text("Vote to kick " + name + ": ", NamedTextColor.YELLOW))
        .append(kick)
        .append(Component.space())
        .append(stay);

    for (UUID uuid : party.getMembers()) {
      // The target never receives the prompt for a vote about themselves.
      if (uuid.equals(target)) continue;
      Player p = Bukkit.getPlayer(uuid);
      // Members without an online Player are skipped.
      if (p != null && p.isOnline()) p.sendMessage(line);
    }
  }
}
