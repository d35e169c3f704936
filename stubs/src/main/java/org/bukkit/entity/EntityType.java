// Stand-in for the Paper server API (org.bukkit.entity), written from DalsalioHUD's calls.
package org.bukkit.entity;

public enum EntityType {
    BEE,
    DOLPHIN,
    ENDERMAN,
    GOAT,
    IRON_GOLEM,
    LLAMA,
    PANDA,
    PIGLIN,
    PLAYER,
    POLAR_BEAR,
    PUFFERFISH,
    TRADER_LLAMA,
    VILLAGER,
    WOLF,
    ZOMBIE,
    ZOMBIFIED_PIGLIN
}
