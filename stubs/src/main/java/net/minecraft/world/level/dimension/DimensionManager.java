// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.level.dimension;

public class DimensionManager {
    private final boolean hasCeiling;

    public DimensionManager(boolean hasCeiling) {
        this.hasCeiling = hasCeiling;
    }

    public boolean hasCeiling() {
        return hasCeiling;
    }
}
