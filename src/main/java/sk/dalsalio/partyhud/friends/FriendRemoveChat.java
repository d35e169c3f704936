/*
 * Sends chat messages for removing a friend: a confirmation line with clickable CONFIRM and DENY
 * buttons that run /enohud party friend commands as the clicking player, and a plain hint about
 * holding Shift.
 */
package sk.dalsalio.partyhud.friends;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;

public final class FriendRemoveChat {

    private FriendRemoveChat() {
    }

    public static void sendConfirm(Player player, String targetName, String targetId) {
        if (player == null) {
            return;
        }
        // A missing or empty name shows as this friend; a missing or empty id falls back to the
        // shown name, so the commands always carry a non-empty argument.
        String shownName = (targetName == null || targetName.isEmpty()) ? "this friend" : targetName;
        String id = (targetId == null || targetId.isEmpty()) ? shownName : targetId;

        // Both commands carry the same id, so only the subcommand word tells confirm from deny.
        String confirmCommand = "/enohud party friend removeconfirm " + id;
        String denyCommand = "/enohud party friend removedeny " + id;

        Component prefix = Component.text("[Friends] ", NamedTextColor.LIGHT_PURPLE)
                .append(Component.text("Remove " + shownName + " from friends? ", NamedTextColor.GRAY));
        Component confirm = Component.text("[CONFIRM]", NamedTextColor.GREEN)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand(confirmCommand))
                .hoverEvent(HoverEvent.showText(Component.text("Confirm removal", NamedTextColor.GRAY)));
        Component deny = Component.text("[DENY]", NamedTextColor.RED)
                .decorate(TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand(denyCommand))
                .hoverEvent(HoverEvent.showText(Component.text("Cancel removal", NamedTextColor.GRAY)));

        // The buttons follow the question text, separated from each other by one space, and
        // everything is sent as one message.
        player.sendMessage(prefix.append(confirm).append(Component.space()).append(deny));
    }

    public static void sendShiftHint(Player player) {
        if (player == null) {
            return;
        }
        player.sendMessage(Component.text("[Friends] ", NamedTextColor.LIGHT_PURPLE)
                .append(Component.text("Hold Shift and click to remove friends.", NamedTextColor.GRAY)));
    }
}
