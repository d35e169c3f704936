// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit;

public enum Particle {
    BLOCK_DUST,
    CLOUD,
    CRIT_MAGIC,
    ENCHANTMENT_TABLE,
    END_ROD,
    EXPLOSION_HUGE,
    EXPLOSION_LARGE,
    EXPLOSION_NORMAL,
    FIREWORKS_SPARK,
    NOTE,
    REDSTONE,
    SMOKE_LARGE,
    SMOKE_NORMAL,
    SPELL,
    SPELL_INSTANT,
    SPELL_MOB_AMBIENT,
    SPELL_WITCH,
    SUSPENDED,
    TOTEM,
    VILLAGER_ANGRY,
    VILLAGER_HAPPY,
    WATER_BUBBLE,
    WATER_DROP,
    WATER_WAKE
}
