// Stand-in for the Paper server API (org.bukkit.entity), written from DalsalioHUD's calls.
package org.bukkit.entity;

public interface Horse extends Tameable {
    Color getColor();

    enum Color {
        WHITE,
        CREAMY,
        CHESTNUT,
        BROWN,
        BLACK,
        GRAY,
        DARK_BROWN
    }
}
