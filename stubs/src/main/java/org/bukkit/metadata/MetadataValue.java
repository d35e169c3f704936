// Stand-in for the Paper server API (org.bukkit.metadata), written from DalsalioHUD's calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    Plugin getOwningPlugin();
}
