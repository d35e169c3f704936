// Stand-in for the Paper server API (org.bukkit.attribute), written from DalsalioHUD's calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
