// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.core;

public class BlockPosition extends BaseBlockPosition {
    public static final BlockPosition b = new BlockPosition(0, 0, 0);

    public BlockPosition(int x, int y, int z) {
        super(x, y, z);
    }

    public static class MutableBlockPosition extends BlockPosition {
        public MutableBlockPosition() {
            this(0, 0, 0);
        }

        public MutableBlockPosition(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPosition d(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPosition g(BaseBlockPosition position) {
            return d(position.getX(), position.getY(), position.getZ());
        }

        public MutableBlockPosition t(int y) {
            this.y = y;
            return this;
        }
    }
}
