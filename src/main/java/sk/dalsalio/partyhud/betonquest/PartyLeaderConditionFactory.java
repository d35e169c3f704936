/*
 * Builds a BetonQuest player condition that is true only when the profile's player is online,
 * belongs to a party and is that party's leader. No instruction arguments are read. Each returned
 * condition holds no state and looks the party up again on every check.
 */
package sk.dalsalio.partyhud.betonquest;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.condition.PlayerCondition;
import org.betonquest.betonquest.api.quest.condition.PlayerConditionFactory;
import org.bukkit.entity.Player;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;
import sk.dalsalio.partyhud.party.Party;

public final class PartyLeaderConditionFactory implements PlayerConditionFactory {

    private final DalsalioPartyPlugin plugin;

    public PartyLeaderConditionFactory(DalsalioPartyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public PlayerCondition parsePlayer(Instruction instruction) throws QuestException {
        return new PlayerCondition() {
            @Override
            public boolean check(Profile profile) {
                Player player = profile.getOnlineProfile().map(OnlineProfile::getPlayer).orElse(null);
                // An offline profile has no Player, so the condition fails without looking up a
                // party.
                if (player == null) {
                    return false;
                }

                Party party = plugin.getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
                // Calling equals on the player's UUID means a null leader simply compares false
                // instead of throwing; having no party also yields false.
                return party != null && player.getUniqueId().equals(party.getLeader());
            }
        };
    }
}
