// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.inventory;

public abstract class Container {
    /** containerId */
    public final int j;
    private final Containers<?> menuType;

    protected Container(Containers<?> menuType, int containerId) {
        this.menuType = menuType;
        this.j = containerId;
    }

    public Containers<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }
}
