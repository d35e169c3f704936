// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Plugin plugin;

    public PermissionAttachment(Plugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalArgumentException("Plugin " + plugin.getName() + " is disabled");
        }
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public Map<String, Boolean> getPermissions() {
        return new LinkedHashMap<>(permissions);
    }

    /**
     * Unlike Bukkit, which then recalculates the attached permissible's permissions, this stub
     * only updates its own map.
     */
    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(Locale.ENGLISH), value);
    }

    public void unsetPermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ENGLISH));
    }
}
