/*
 * Base for every condition type: it reads the shared match flag, action and variable from a parsed
 * line config, and subclasses supply only the raw test, whose outcome result compares against the
 * match flag.
 */
package sk.dalsalio.hud.condition;

import org.bukkit.entity.Player;

public abstract class AbstractHudCondition implements HudCondition {
    private final boolean match;
    private final ConditionAction action;
    private final String variable;

    protected AbstractHudCondition(HudLineConfig config) {
        this.match = config.getMatch();
        this.action = ConditionAction.of(config.getAction());
        this.variable = config.getVariable();
        // Validation runs after both fields are set, so each action checks the exact variable it
        // will later act on.
        this.action.validateVariable(this.variable);
    }

    @Override
    public ConditionAction getAction() {
        return this.action;
    }

    @Override
    public String getVariable() {
        return this.variable;
    }

    protected abstract boolean conditionResult(Player player);

    @Override
    public boolean result(Player player) {
        // With match false the test is inverted: a raw false yields true, a raw true yields false.
        return conditionResult(player) == this.match;
    }
}
