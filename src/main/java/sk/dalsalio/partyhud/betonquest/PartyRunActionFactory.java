/*
 * Builds a BetonQuest action that runs another configured action for every online member of the
 * triggering player's party. The target action id is the first value part. It is resolved once at
 * parse time, relative to the instruction's package, through the BetonQuest API. Each run then
 * looks up the party and runs that action with each online member's profile. An offline trigger or
 * a player with no party causes nothing to run.
 */
package sk.dalsalio.partyhud.betonquest;

import java.util.List;
import java.util.UUID;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.identifier.ActionIdentifier;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.quest.action.PlayerAction;
import org.betonquest.betonquest.api.quest.action.PlayerActionFactory;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;
import sk.dalsalio.partyhud.party.Party;

public final class PartyRunActionFactory implements PlayerActionFactory {

    private final DalsalioPartyPlugin plugin;
    private final BetonQuest betonQuest;

    public PartyRunActionFactory(DalsalioPartyPlugin plugin, BetonQuest betonQuest) {
        this.plugin = plugin;
        this.betonQuest = betonQuest;
    }

    @Override
    public PlayerAction parsePlayer(Instruction instruction) throws QuestException {
        List<String> values = instruction.getValueParts();
        if (values.isEmpty()) {
            throw new QuestException("Action id required");
        }

        BetonQuestApi api = betonQuest.getBetonQuestApi();
        // Only the first value part is read. Resolving it here means every run reuses the same
        // identifier.
        ActionIdentifier actionIdentifier = api.identifiers().getFactory(ActionIdentifier.class)
                .parseIdentifier(instruction.getPackage(), values.get(0));

        return profile -> {
            Player player = profile.getOnlineProfile().map(OnlineProfile::getPlayer).orElse(null);
            if (player == null) {
                return;
            }

            Party currentParty = plugin.getPartyService().getPartyOf(player.getUniqueId()).orElse(null);

            // A player outside any party triggers nothing; the action does not run even for that
            // player.
            if (currentParty == null) {
                return;
            }

            // Iterating over a copy of the member collection keeps the loop stable if a triggered
            // action changes party membership while it runs.
            for (UUID memberId : List.copyOf(currentParty.getMembers())) {
                Player memberPlayer = Bukkit.getPlayer(memberId);
                if (memberPlayer != null && memberPlayer.isOnline()) {
                    // Each member gets their own profile from the API, so the action runs in that
                    // member's context and not the triggering player's.
                    OnlineProfile memberProfile = api.profiles().getProfile(memberPlayer);
                    api.actions().manager().run(memberProfile, actionIdentifier);
                }
            }
        };
    }
}
