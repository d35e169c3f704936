/*
 * Registry mapping lowercase condition keys to factories that build a condition from a parsed line
 * config and an optional asset. getCondition parses the raw line, checks the key and the asset
 * requirement, then calls the matching factory. Four types are registered at construction, and
 * addCondition can add or replace others.
 */
package sk.dalsalio.hud.condition;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import sk.dalsalio.hud.condition.type.EffectCondition;
import sk.dalsalio.hud.condition.type.GamemodeCondition;
import sk.dalsalio.hud.condition.type.PlaceholderCondition;
import sk.dalsalio.hud.condition.type.ProgressCondition;
import sk.dalsalio.hud.model.HudAsset;

public class ConditionManager {
    private final Map<String, BiFunction<HudLineConfig, HudAsset, HudCondition>> conditions = new HashMap<>();

    public ConditionManager() {
        // The effect and gamemode factories ignore the asset.
        addCondition("effect", (config, asset) -> new EffectCondition(config));
        addCondition("gamemode", (config, asset) -> new GamemodeCondition(config));
        addCondition("progress", ProgressCondition::new);
        addCondition("placeholder", PlaceholderCondition::new);
    }

    public void addCondition(String name, BiFunction<HudLineConfig, HudAsset, HudCondition> condition) {
        // Keys are stored lowercase so lookup is case-insensitive; re-adding a name replaces its
        // factory.
        conditions.put(name.toLowerCase(Locale.ROOT), condition);
    }

    public boolean isCondition(String name) {
        return conditions.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public HudCondition getCondition(String rawConfig, HudAsset asset) {
        HudLineConfig conditionConfig = HudLineConfig.of(rawConfig);
        if (!isCondition(conditionConfig.getKey()))
            throw new IllegalArgumentException("Condition does not exist.");
        // Progress conditions read layers from the asset, so one without an asset is refused here
        // rather than at evaluation.
        if ("progress".equalsIgnoreCase(conditionConfig.getKey()) && asset == null)
            throw new IllegalArgumentException("Progress condition requires an asset.");

        // HudLineConfig already lowercases the key, so this lookup matches the lowercase registry
        // key.
        return conditions.get(conditionConfig.getKey()).apply(conditionConfig, asset);
    }
}
