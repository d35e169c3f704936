// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit;

public interface Input {
    boolean isForward();

    boolean isBackward();

    boolean isJump();

    boolean isSneak();
}
