/*
 * Builds a BetonQuest condition that passes when the player is online and in a party of at least a
 * configured size. The size is parsed once from the first instruction value when the instruction
 * is loaded. The check then reads membership from PartyService each time it runs.
 */
package sk.dalsalio.partyhud.betonquest;

import java.util.List;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.condition.PlayerCondition;
import org.betonquest.betonquest.api.quest.condition.PlayerConditionFactory;
import org.bukkit.entity.Player;

import sk.dalsalio.partyhud.DalsalioPartyPlugin;
import sk.dalsalio.partyhud.party.Party;

/**
 * Condition factory that checks whether a player is part of a party that meets the given size
 * requirement. When no arguments are provided, the player only needs to be part of any party.
 */
public final class PartyInConditionFactory implements PlayerConditionFactory {

    private final DalsalioPartyPlugin plugin;

    public PartyInConditionFactory(DalsalioPartyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public PlayerCondition parsePlayer(Instruction instruction) throws QuestException {
        List<String> values = instruction.getValueParts();
        // The default of 1 means that, with no value given, any party passes.
        int minSize = 1;
        if (!values.isEmpty()) {
            try {
                minSize = Integer.parseInt(values.get(0));
            } catch (NumberFormatException exception) {
                // A non-numeric size is rejected when the instruction is parsed, with an
                // IllegalArgumentException.
                throw new IllegalArgumentException("Party size must be a number");
            }
        }
        // Clamped to at least 1, so 0 or -5 act like 1. With a size of 3, a party of two fails and
        // a party of three passes.
        int minimum = Math.max(1, minSize);
        return new PlayerCondition() {
            @Override
            public boolean check(Profile profile) {
                Player player = profile.getOnlineProfile()
                        .map(OnlineProfile::getPlayer)
                        .orElse(null);
                // An offline player never passes, whatever their party.
                if (player == null) {
                    return false;
                }
                Party party = plugin.getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
                return party != null && party.size() >= minimum;
            }
        };
    }
}
