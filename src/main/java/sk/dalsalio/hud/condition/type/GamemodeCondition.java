/*
 * Condition that holds when the player's current game mode is one of those listed under gm,
 * gamemode or gamemodes, resolved to GameMode constants at construction.
 */
package sk.dalsalio.hud.condition.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.condition.AbstractHudCondition;
import sk.dalsalio.hud.condition.HudLineConfig;

public class GamemodeCondition extends AbstractHudCondition {
    private final List<GameMode> gamemodes = new ArrayList<>();

    public GamemodeCondition(HudLineConfig config) {
        super(config);

        String[] gamemodes = config.getStringList("gm", "gamemode", "gamemodes");
        if (gamemodes == null) throw new IllegalArgumentException("Gamemodes do not exist.");

        for (String gamemode : gamemodes)
            this.gamemodes.add(GameMode.valueOf(gamemode.toUpperCase(Locale.ROOT)));
    }

    @Override
    protected boolean conditionResult(Player player) {
        return gamemodes.contains(player.getGameMode());
    }
}
