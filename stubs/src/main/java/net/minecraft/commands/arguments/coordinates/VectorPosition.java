// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandListenerWrapper;
import net.minecraft.world.phys.Vec3D;

/** World coordinates, each absolute or relative (~) to the source position. */
public class VectorPosition implements IVectorPosition {
    private final double x;
    private final double y;
    private final double z;
    private final boolean relativeX;
    private final boolean relativeY;
    private final boolean relativeZ;

    public VectorPosition(double x, boolean relativeX, double y, boolean relativeY, double z, boolean relativeZ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.relativeX = relativeX;
        this.relativeY = relativeY;
        this.relativeZ = relativeZ;
    }

    @Override
    public Vec3D a(CommandListenerWrapper source) {
        Vec3D origin = source.getPosition();
        return new Vec3D(relativeX ? origin.b + x : x, relativeY ? origin.c + y : y, relativeZ ? origin.d + z : z);
    }
}
