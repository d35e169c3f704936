/*
 * Condition that compares a layer's progress, read from the plugin's listeners, against a
 * configured value, either as a raw number or as a percentage of the maximum. Layer key, value and
 * operator are read at construction. The listener name is found on first evaluation from the
 * asset's texture layer function and then cached.
 */
package sk.dalsalio.hud.condition.type;

import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.condition.AbstractHudCondition;
import sk.dalsalio.hud.condition.ConditionOperation;
import sk.dalsalio.hud.condition.HudLineConfig;
import sk.dalsalio.hud.model.HudAsset;
import sk.dalsalio.hud.model.HudLayer;
import sk.dalsalio.hud.model.TextureLayer;

public class ProgressCondition extends AbstractHudCondition {
    private final double value;
    private final ConditionOperation operation;
    private final ConditionOperation.EvaluationType evaluationType;
    private final String layerKey;
    private final HudAsset asset;
    /**
     * Not final: it stays null until the first evaluation sets it.
     */
    private String listener;

    public ProgressCondition(HudLineConfig config, HudAsset asset) {
        super(config);

        this.asset = asset;
        // Not checked here; a missing or wrong layer key surfaces only at the first evaluation.
        this.layerKey = config.getString("l", "lay", "layer");

        String rawValue = config.getString("v", "val", "value");
        if (rawValue == null)
            throw new IllegalArgumentException("Value does not exist.");

        // A trailing '%' selects percent mode, so "50%" is compared with current/max*100. Every
        // '%' is removed but commas are not converted, so "2,5%" is rejected.
        if (rawValue.endsWith("%")) {
            this.evaluationType = ConditionOperation.EvaluationType.PERCENT;
            try {
                this.value = Double.parseDouble(rawValue.replace("%", ""));
            } catch (NumberFormatException ignored) {
                throw new IllegalArgumentException("Argument is not a number.");
            }
        } else {
            this.evaluationType = ConditionOperation.EvaluationType.NUMBER;
            // Re-read through getDouble, so the number form accepts a comma decimal such as "2,5".
            Double parsed = config.getDouble("v", "val", "value");
            if (parsed == null)
                throw new IllegalArgumentException("Argument is not a number.");

            this.value = parsed;
        }

        this.operation = config.getOperation();
    }

    @Override
    protected boolean conditionResult(Player player) {
        // Resolve the listener lazily from the layer's function on first use
        if (listener == null) {
            HudLayer hudLayer = asset.getLayer(layerKey);
            if (hudLayer instanceof TextureLayer textureLayer && textureLayer.getFunction() != null)
                listener = textureLayer.getFunction().listener();
            else
                throw new IllegalArgumentException("Cannot apply this condition on a non functional layer.");
        }

        double current = DalsalioHUD.getInstance().listeners().getCurrent(player, listener);
        double max = DalsalioHUD.getInstance().listeners().getMax(player, listener);
        double val = current;
        if (this.evaluationType == ConditionOperation.EvaluationType.PERCENT)
            val = max != 0 ? (current / max) * 100 : 0;

        // The measured value is the left operand, so "<" with "20%" holds while progress is under
        // 20 percent.
        return this.operation.evaluate(val, this.value);
    }
}
