// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.level.chunk;

public abstract class IChunkProvider {
    /** The chunk at these chunk coordinates if it is loaded, else null. */
    public abstract Chunk a(int chunkX, int chunkZ);
}
