// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27),
    HOPPER(5),
    CREATIVE(9),
    CRAFTING(5),
    PLAYER(41);

    private final int size;

    InventoryType(int defaultSize) {
        this.size = defaultSize;
    }

    public int getDefaultSize() {
        return size;
    }
}
