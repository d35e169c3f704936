/*
 * Builds a BetonQuest player action that completes a named objective for each online member of the
 * triggering player's party who has that objective active. parsePlayer resolves the objective
 * identifier once, relative to the instruction's package, and the returned action reuses it on
 * every run. When the action runs, the party comes from the module's PartyService, while profiles
 * and objectives come from the BetonQuest API.
 */
package sk.dalsalio.partyhud.betonquest;

import java.util.List;
import java.util.UUID;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.identifier.ObjectiveIdentifier;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.quest.action.PlayerAction;
import org.betonquest.betonquest.api.quest.action.PlayerActionFactory;
import org.betonquest.betonquest.api.quest.objective.Objective;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;
import sk.dalsalio.partyhud.party.Party;

/**
 * Action to complete an objective for all party members of the player.
 */
public final class PartyCompleteObjectiveActionFactory implements PlayerActionFactory {

    private final DalsalioPartyPlugin plugin;
    /**
     * Needed to reach the identifier factory, the profile lookup and the objective manager.
     */
    private final BetonQuest betonQuest;

    public PartyCompleteObjectiveActionFactory(DalsalioPartyPlugin plugin, BetonQuest betonQuest) {
        this.plugin = plugin;
        this.betonQuest = betonQuest;
    }

    @Override
    public PlayerAction parsePlayer(Instruction instruction) throws QuestException {
        List<String> parts = instruction.getValueParts();
        // Only the first value part is read as the objective id; an instruction with none fails
        // when it is parsed, and extra parts are ignored.
        if (parts.isEmpty()) {
            throw new QuestException("Objective id required");
        }
        BetonQuestApi api = this.betonQuest.getBetonQuestApi();
        ObjectiveIdentifier identifier = api.identifiers()
                .getFactory(ObjectiveIdentifier.class)
                .parseIdentifier(instruction.getPackage(), parts.get(0));

        return profile -> {
            // If the triggering player is offline, or is not in a party, the action does nothing.
            Player player = profile.getOnlineProfile().map(OnlineProfile::getPlayer).orElse(null);
            if (player == null) {
                return;
            }
            Party party = plugin.getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
            if (party == null) {
                return;
            }
            // Loops over a copy of the members, so a membership change made while objectives are
            // completing cannot disturb the loop.
            for (UUID memberId : List.copyOf(party.getMembers())) {
                Player member = Bukkit.getPlayer(memberId);
                // Offline members are skipped; the triggering player is one of the members, so
                // they are handled like the rest.
                if (member == null || !member.isOnline()) {
                    continue;
                }
                OnlineProfile onlineProfile = api.profiles().getProfile(member);
                Objective objective = api.objectives().manager().getObjective(identifier);
                // Completes only members who have the objective active, and does so without
                // checking its conditions. For example, in a party of three with two online and
                // only one of them holding the objective, exactly that one completes.
                if (!objective.getService().containsProfile(onlineProfile)) {
                    continue;
                }
                objective.getService().complete(onlineProfile);
            }
        };
    }
}
