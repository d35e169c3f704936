// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandListenerWrapper;
import net.minecraft.world.phys.Vec3D;

public interface IVectorPosition {
    /** getPosition */
    Vec3D a(CommandListenerWrapper source);
}
