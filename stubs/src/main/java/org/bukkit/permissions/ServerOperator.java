// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
}
