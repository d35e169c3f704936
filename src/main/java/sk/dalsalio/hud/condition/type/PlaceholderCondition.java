/*
 * Condition that compares a placeholder against a value, both expanded per player through
 * PlaceholderAPI when that plugin is loaded, plus a built-in %target_exists% token. When both
 * sides parse as numbers the configured operation compares them; otherwise they are compared as
 * case-insensitive text. With no value, the placeholder alone must read "true".
 */
package sk.dalsalio.hud.condition.type;

import java.util.Optional;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.condition.AbstractHudCondition;
import sk.dalsalio.hud.condition.ConditionOperation;
import sk.dalsalio.hud.condition.HudLineConfig;
import sk.dalsalio.hud.model.HudAsset;

public class PlaceholderCondition extends AbstractHudCondition {
    private final String placeholder;
    private final String value;
    private final ConditionOperation operation;

    public PlaceholderCondition(HudLineConfig config, HudAsset asset) {
        super(config);

        this.placeholder = config.getString("1", "ph", "placeholder");
        if (this.placeholder == null) throw new IllegalArgumentException("Placeholder does not exist.");

        this.value = config.getString("2", "v", "val", "value");
        this.operation = config.getOperation();
    }

    @Override
    protected boolean conditionResult(Player player) {
        String leftRaw = parse(player, placeholder);
        if (this.value == null)
            return leftRaw.equalsIgnoreCase("true");

        String rightRaw = parse(player, this.value);

        Optional<Double> left = toDouble(leftRaw);
        Optional<Double> right = toDouble(rightRaw);
        // Example: "15" against "10" with ">" is true, and "2,5" counts as 2.5; "15" against "abc"
        // falls through to the text comparison and is false.
        if (left.isPresent() && right.isPresent())
            return this.operation.evaluate(left.get(), right.get());

        // The text fallback ignores the operator, so "abc" against "ABC" is true even with ">".
        return leftRaw.equalsIgnoreCase(rightRaw);
    }

    private String parse(Player player, String value) {
        String parsed = value;
        // Without PlaceholderAPI the raw text is kept, and any error it throws is swallowed,
        // leaving the text unexpanded.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                parsed = PlaceholderAPI.setPlaceholders(player, parsed);
            } catch (Throwable ignored) {
            }
        }

        // The token is replaced after PlaceholderAPI runs, so it works with or without that
        // plugin.
        return parsed.replace("%target_exists%", resolveTargetExists(player));
    }

    private String resolveTargetExists(Player player) {
        DalsalioHUD plugin = DalsalioHUD.getInstance();
        // Before the plugin or its renderer exists, the token reads "false".
        if (plugin == null || plugin.renderer() == null)
            return "false";

        return plugin.renderer().getCurrentTarget(player) == null ? "false" : "true";
    }

    private Optional<Double> toDouble(String raw) {
        if (raw == null) return Optional.empty();

        try {
            return Optional.of(Double.parseDouble(raw.replace(",", ".")));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }
}
