/*
 * Builds a BetonQuest condition that is true when the checked player and a second player, named in
 * the instruction by UUID or exact name, are in the same party. The second identifier is stored as
 * text at parse time and resolved to a UUID on every check through resolveUuid, so a name only
 * matches while that player is online. The two parties are compared by their ids from the party
 * service.
 */
package sk.dalsalio.partyhud.betonquest;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.condition.PlayerCondition;
import org.betonquest.betonquest.api.quest.condition.PlayerConditionFactory;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;
import sk.dalsalio.partyhud.party.Party;

public final class PartySameConditionFactory implements PlayerConditionFactory {

    private final DalsalioPartyPlugin plugin;

    public PartySameConditionFactory(DalsalioPartyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public PlayerCondition parsePlayer(Instruction instruction) throws QuestException {
        List<String> values = instruction.getValueParts();
        if (values.isEmpty()) {
            throw new IllegalArgumentException("Player name or UUID required");
        }

        String otherId = values.get(0);
        return new PlayerCondition() {
            @Override
            public boolean check(Profile profile) {
                Player player = profile.getOnlineProfile().map(OnlineProfile::getPlayer).orElse(null);
                if (player == null) {
                    return false;
                }

                // Resolution is repeated on each check because a name lookup depends on who is
                // online at that moment.
                UUID other = resolveUuid(otherId);
                if (other == null) {
                    return false;
                }

                Optional<Party> partyA = plugin.getPartyService().getPartyOf(player.getUniqueId());
                if (partyA.isEmpty()) {
                    return false;
                }

                Optional<Party> partyB = plugin.getPartyService().getPartyOf(other);
                // The other player need not be a different person: checking a player against their
                // own UUID is true whenever they are in a party.
                return partyB.isPresent() && partyA.get().getId().equals(partyB.get().getId());
            }
        };
    }

    /**
     * Returns the UUID for a string that parses as one; otherwise treats the string as an exact
     * player name and resolves it only if that player is online. A null or blank input gives null,
     * which the condition treats as false.
     */
    private UUID resolveUuid(String idOrName) {
        if (idOrName == null || idOrName.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(idOrName);
        } catch (IllegalArgumentException notUuid) {
            // getPlayerExact needs the full name rather than a prefix, and an offline or unknown
            // name yields null.
            Player online = Bukkit.getPlayerExact(idOrName);
            return online != null ? online.getUniqueId() : null;
        }
    }
}
