/*
 * Builds a BetonQuest action that sends a colour-coded chat message either to the triggering
 * player alone or to every online member of that player's party. parsePlayer reads the value parts
 * once: an optional leading target keyword, then the message words, which are joined and captured
 * by the returned action. Each run translates '&' colour codes and looks up the party at that
 * moment.
 */
package sk.dalsalio.partyhud.betonquest;

import java.util.List;
import java.util.UUID;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.action.PlayerAction;
import org.betonquest.betonquest.api.quest.action.PlayerActionFactory;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;
import sk.dalsalio.partyhud.party.Party;

public final class PartyMessageActionFactory implements PlayerActionFactory {

    private final DalsalioPartyPlugin plugin;

    public PartyMessageActionFactory(DalsalioPartyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public PlayerAction parsePlayer(Instruction instruction) throws QuestException {
        List<String> values = instruction.getValueParts();
        if (values.isEmpty()) {
            throw new IllegalArgumentException("Message required");
        }

        boolean party = true;
        int offset = 0;
        String first = values.get(0);
        // The keyword is matched case-insensitively and then consumed; any other first word
        // belongs to the message, and the target stays the party. For example, 'self &aHi there'
        // sends '&aHi there' to the player only, while 'Hi there' goes to the party.
        if ("self".equalsIgnoreCase(first)) {
            party = false;
            offset = 1;
        } else if ("party".equalsIgnoreCase(first)) {
            offset = 1;
        }

        // A lone keyword such as 'party' leaves no message words, and that is rejected here at
        // parse time.
        if (offset >= values.size()) {
            throw new IllegalArgumentException("Message required");
        }

        String message = String.join(" ", values.subList(offset, values.size()));
        // A final copy is needed because party is reassigned above and so cannot be captured by
        // the anonymous class.
        final boolean sendToParty = party;
        return new PlayerAction() {
            @Override
            public void execute(Profile profile) {
                Player player = profile.getOnlineProfile().map(OnlineProfile::getPlayer).orElse(null);
                if (player == null) {
                    return;
                }

                String formatted = ChatColor.translateAlternateColorCodes('&', message);
                if (!sendToParty) {
                    player.sendMessage(formatted);
                    return;
                }

                Party current = plugin.getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
                // A player who is not in a party still gets the message themselves instead of
                // having it dropped.
                if (current == null) {
                    player.sendMessage(formatted);
                    return;
                }

                // Members who are not online on this server are skipped.
                for (UUID memberId : current.getMembers()) {
                    Player target = Bukkit.getPlayer(memberId);
                    if (target != null && target.isOnline()) {
                        target.sendMessage(formatted);
                    }
                }
            }

            @Override
            public boolean isPrimaryThreadEnforced() {
                return true;
            }
        };
    }
}
