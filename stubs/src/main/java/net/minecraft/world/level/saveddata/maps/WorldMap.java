// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.level.saveddata.maps;

public class WorldMap {
    /** A changed rectangle of map colours. */
    public static class b {
        public final int a;
        public final int b;
        public final int c;
        public final int d;
        public final byte[] e;

        public b(int startX, int startY, int width, int height, byte[] colors) {
            this.a = startX;
            this.b = startY;
            this.c = width;
            this.d = height;
            this.e = colors.clone();
        }
    }
}
