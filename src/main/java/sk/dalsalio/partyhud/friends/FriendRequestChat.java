/*
 * Builds one chat line for the requested player whose ACCEPT and DENY buttons, when clicked, run
 * /enohud party friend accept or deny with the sender's name, as the player who clicked.
 */
package sk.dalsalio.partyhud.friends;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;

/**
 * Sends clickable accept/deny chat options for incoming friend requests.
 */
public final class FriendRequestChat {

    private FriendRequestChat() {
    }

    public static void sendRequest(Player target, String fromName) {
        // Without a target or a non-empty sender name nothing is sent, so no button ever carries a
        // command with an empty name.
        if (target == null || fromName == null || fromName.isEmpty()) {
            return;
        }
        String accept = "/enohud party friend accept " + fromName;
        String deny = "/enohud party friend deny " + fromName;

        Component prefix = Component.text("[Party] ", NamedTextColor.GOLD)
                .append(Component.text("Friend request from " + fromName + " ", NamedTextColor.YELLOW));
        Component acceptLine = Component.text("[ACCEPT]", NamedTextColor.GREEN)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand(accept))
                .hoverEvent(HoverEvent.showText(Component.text("Accept friend request", NamedTextColor.GRAY)));
        Component denyLine = Component.text("[DENY]", NamedTextColor.RED)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand(deny))
                .hoverEvent(HoverEvent.showText(Component.text("Decline friend request", NamedTextColor.GRAY)));

        // The prefix, the ACCEPT button, a single space and the DENY button arrive together as one
        // message.
        target.sendMessage(prefix.append(acceptLine).append(Component.space()).append(denyLine));
    }
}
