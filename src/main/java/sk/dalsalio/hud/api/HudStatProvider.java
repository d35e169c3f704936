package sk.dalsalio.hud.api;

import org.bukkit.entity.Player;

/** Supplies status values for the HUD by key. */
@FunctionalInterface
public interface HudStatProvider {

    /** Returns the value for the given key and player. */
    HudValue value(Player player, String key);
}
