/*
 * Builds, for one owner key and asset, the list of conditions from raw config strings, logging and
 * skipping any that fail to load. ConditionResult then walks that list once per player and folds
 * the hide, color and texture outcomes into one snapshot. getPossibleTexturePaths reports every
 * texture a TEXTURE condition could select. The inner class reads the holder's conditions list and
 * parseColor, so each result is tied to its holder.
 */
package sk.dalsalio.hud.condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.model.HudAsset;

public class ConditionHolder {

    /**
     * Held in reverse config order; see the constructor.
     */
    private final List<HudCondition> conditions;
    private final String ownerKey;
    private final HudAsset asset;

    public ConditionHolder(DalsalioHUD plugin, String ownerKey, HudAsset asset, List<String> conditions) {
        this.ownerKey = ownerKey;
        this.asset = asset;

        List<HudCondition> loaded = new ArrayList<>();
        for (String condition : conditions) {
            try {
                // The asset is passed through because progress conditions need it;
                // ConditionManager rejects a progress line when the asset is null, and that
                // rejection is logged here.
                loaded.add(plugin.conditions().getCondition(condition, asset));
            } catch (IllegalArgumentException ex) {
                String owner = ownerKey;
                if (owner == null) owner = "unknown";
                plugin.getLogger().log(Level.WARNING, "Could not load condition '" + condition + "' from '" + owner + "': " + ex.getMessage());
            }
        }

        // For COLOR and TEXTURE later hits overwrite earlier ones, so reversing makes the line
        // written first in the config win. Example: TEXTURE lines A then B both true become [B,
        // A], and texturePath ends as A's variable.
        Collections.reverse(loaded);
        this.conditions = loaded;
    }

    /**
     * Collected into a set, so duplicate paths collapse and no order is kept; conditions with a
     * null variable are skipped.
     */
    public Set<String> getPossibleTexturePaths() {
        HashSet<String> paths = new HashSet<>();

        for (HudCondition condition : conditions) {
            if (condition.getAction() == ConditionAction.TEXTURE && condition.getVariable() != null)
                paths.add(condition.getVariable());
        }

        return paths;
    }

    public ConditionResult result(Player player) {
        return new ConditionResult(player);
    }

    private TextColor parseColor(String s) {
        if (s == null) return null;
        TextColor color = TextColor.fromHexString(s);
        if (color != null) return color;
        // Falls back to a named color when the hex form fails, so "RED" resolves through "red";
        // null means neither matched, which ConditionResult treats as no color.
        return NamedTextColor.NAMES.value(s.toLowerCase());
    }

    public class ConditionResult {
        private final boolean hidden;

        private final TextColor color;

        private final String texturePath;

        /**
         * Everything is computed here once; the accessors only read fields, so a new snapshot is
         * needed after the player's state changes.
         */
        public ConditionResult(Player player) {
            boolean hidden = false;
            TextColor color = null;
            String texturePath = null;

            for (HudCondition condition : conditions) {
                switch (condition.getAction()) {
                    case COLOR -> {
                        if (condition.result(player)) {
                            TextColor parsed = parseColor(condition.getVariable());
                            // An unparseable color variable leaves any color already chosen in
                            // place instead of clearing it.
                            if (parsed != null) color = parsed;
                        }
                    }
                    case HIDE -> {
                        // Once hidden is set, later HIDE conditions are not evaluated at all, and
                        // hidden is never reset.
                        if (!hidden && condition.result(player))
                            hidden = true;
                    }
                    case TEXTURE -> {
                        if (condition.result(player))
                            texturePath = condition.getVariable();
                    }
                }
            }

            this.hidden = hidden;
            this.color = color;
            this.texturePath = texturePath;
        }

        public boolean isHidden() {
            return this.hidden;
        }

        public boolean hasColor() {
            return this.color != null;
        }

        public TextColor getColor() {
            return this.color;
        }

        public boolean hasTexturePath() {
            return this.texturePath != null;
        }

        public String getTexturePath() {
            return this.texturePath;
        }
    }
}
