/*
 * Contract for a HUD condition: the action it triggers, that action's variable, and whether it
 * holds for a player.
 */
package sk.dalsalio.hud.condition;

import org.bukkit.entity.Player;

public interface HudCondition {
    ConditionAction getAction();

    String getVariable();

    boolean result(Player player);
}
