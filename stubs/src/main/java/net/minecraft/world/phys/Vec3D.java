// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.phys;

public class Vec3D {
    public final double b;
    public final double c;
    public final double d;

    public Vec3D(double x, double y, double z) {
        this.b = x;
        this.c = y;
        this.d = z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3D v && Double.compare(v.b, b) == 0 && Double.compare(v.c, c) == 0 && Double.compare(v.d, d) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(b) * 961 + Double.hashCode(c) * 31 + Double.hashCode(d);
    }

    @Override
    public String toString() {
        return "(" + b + ", " + c + ", " + d + ")";
    }
}
