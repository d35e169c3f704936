/*
 * Condition that holds when the player has at least one of the listed potion effects. Names from
 * the e, effect or effects argument are resolved through LegacyNames once at construction, so
 * evaluation is only a loop of hasPotionEffect checks.
 */
package sk.dalsalio.hud.condition.type;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

import sk.dalsalio.hud.condition.AbstractHudCondition;
import sk.dalsalio.hud.condition.HudLineConfig;
import sk.dalsalio.migration.LegacyNames;

public class EffectCondition extends AbstractHudCondition {
    private final List<PotionEffectType> effects = new ArrayList<>();

    public EffectCondition(HudLineConfig config) {
        super(config);

        String[] effects = config.getStringList("e", "effect", "effects");
        if (effects == null)
            throw new IllegalArgumentException("Effects do not exist.");

        for (String effect : effects) {
            PotionEffectType t = LegacyNames.effect(effect);
            // Names resolving to null are dropped without error, so a list of only unknown names
            // gives a test that is always false.
            if (t != null) this.effects.add(t);
        }
    }

    @Override
    protected boolean conditionResult(Player player) {
        // Returns on the first effect found; an empty list yields false.
        for(PotionEffectType potionEffectType : effects) {
            if (player.hasPotionEffect(potionEffectType))
                return true;
        }
        return false;
    }
}
