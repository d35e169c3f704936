// Stand-in for the Paper server API (org.bukkit.attribute), written from DalsalioHUD's calls.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH,
    GENERIC_ARMOR
}
