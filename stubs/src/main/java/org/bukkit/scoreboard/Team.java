// Stand-in for the Paper server API (org.bukkit.scoreboard), written from DalsalioHUD's calls.
package org.bukkit.scoreboard;

public interface Team {
}
