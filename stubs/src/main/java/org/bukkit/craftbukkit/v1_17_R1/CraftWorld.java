// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPosition;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.chunk.Chunk;
import net.minecraft.world.level.chunk.IChunkProvider;
import net.minecraft.world.level.dimension.DimensionManager;
import net.minecraft.world.level.levelgen.HeightMap;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;

/**
 * A world of the stand-in server: a generated flat terrain (bedrock at 0, stone to 60, dirt to 63, grass at 64),
 * its entities, and the game time that advances with the server's ticks.
 */
public class CraftWorld implements World {
    public static final int MIN_HEIGHT = 0;
    public static final int MAX_HEIGHT = 256;
    public static final int SURFACE = 64;

    private final CraftServer server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final WorldServer world;
    private final List<CraftEntity> entities = new CopyOnWriteArrayList<>();
    private volatile long gameTime;

    public CraftWorld(CraftServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        // The UID is derived from the name, so it is the same on every run, whereas Bukkit reads a
        // world's UID from its uid.dat and creates a random one when there is none.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.environment = environment;
        this.world = new Level(new DimensionManager(environment == Environment.NETHER));
    }

    public WorldServer getHandle() {
        return world;
    }

    public CraftServer getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, SURFACE + 1, 0.5);
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    void tick() {
        gameTime++;
    }

    @Override
    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    @Override
    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    /** The block state at a position of the generated terrain. */
    public static IBlockData blockAt(int y) {
        if (y == MIN_HEIGHT) {
            return Blocks.z.getBlockData();
        }
        if (y < MIN_HEIGHT || y > SURFACE) {
            return Blocks.a.getBlockData();
        }
        if (y <= 60) {
            return Blocks.b.getBlockData();
        }
        return y < SURFACE ? Blocks.j.getBlockData() : Blocks.i.getBlockData();
    }

    @Override
    public org.bukkit.block.Block getBlockAt(int x, int y, int z) {
        return new org.bukkit.craftbukkit.v1_17_R1.block.CraftBlock(this, x, y, z);
    }

    /** The material of the generated terrain at a height. */
    public static org.bukkit.Material materialAt(int y) {
        if (y == MIN_HEIGHT) {
            return org.bukkit.Material.BEDROCK;
        }
        if (y < MIN_HEIGHT || y > SURFACE) {
            return org.bukkit.Material.AIR;
        }
        if (y <= 60) {
            return org.bukkit.Material.STONE;
        }
        return y < SURFACE ? org.bukkit.Material.DIRT : org.bukkit.Material.GRASS_BLOCK;
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        // Only the particle, position and count reach the client; the offsets and the extra value
        // are ignored, whereas Bukkit sends them with the particle packet.
        for (CraftEntity entity : entities) {
            if (entity instanceof CraftPlayer player && player.getLocation().distanceSquared(location) <= 32 * 32) {
                player.getClient().particle(particle, location.getX(), location.getY(), location.getZ(), count);
            }
        }
    }

    public List<CraftEntity> getEntityList() {
        return entities;
    }

    public void addEntity(CraftEntity entity) {
        entities.add(entity);
    }

    public void removeEntity(CraftEntity entity) {
        entities.remove(entity);
    }

    /** The entities whose position lies within the box around the location (half sizes x, y, z). */
    public List<CraftEntity> getNearbyEntities(Location center, double x, double y, double z) {
        List<CraftEntity> found = new ArrayList<>();
        // Bukkit's version tests each entity's bounding box against the box, so an entity whose
        // hitbox reaches in while its position lies outside is found there but not here.
        for (CraftEntity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - center.getX()) <= x && Math.abs(at.getY() - center.getY()) <= y
                    && Math.abs(at.getZ() - center.getZ()) <= z) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return "CraftWorld{name=" + name + '}';
    }

    /** The server level behind the world: every chunk is the same generated flat chunk. */
    private static final class Level extends WorldServer {
        private final IChunkProvider chunks;

        Level(DimensionManager dimension) {
            super(dimension);
            Chunk flat = new Chunk() {
                @Override
                public int getHighestBlock(HeightMap.Type type, int x, int z) {
                    return SURFACE + 1;
                }

                @Override
                public IBlockData getType(BlockPosition position) {
                    return blockAt(position.getY());
                }
            };
            chunks = new IChunkProvider() {
                @Override
                public Chunk a(int chunkX, int chunkZ) {
                    return flat;
                }
            };
        }

        @Override
        public IChunkProvider getChunkProvider() {
            return chunks;
        }
    }
}
