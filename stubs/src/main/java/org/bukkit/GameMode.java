// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit;

public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
