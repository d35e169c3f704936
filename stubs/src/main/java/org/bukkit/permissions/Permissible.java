// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible extends ServerOperator {
    boolean isPermissionSet(String name);

    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin, String name, boolean value);

    void removeAttachment(PermissionAttachment attachment);
}
