// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.entity.decoration;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPosition;
import net.minecraft.core.EnumDirection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.World;

/** An item frame; the stand-in keeps its id, position, facing and watched item/invisibility as plain fields. */
public class EntityItemFrame extends Entity {
    /**
     * Ids count up from 1,000,000 among item frames only; the server numbers all entities from one
     * shared counter.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1_000_000);
    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid = UUID.randomUUID();
    private final EnumDirection direction;
    private final DataWatcher dataWatcher = new DataWatcher();
    private double x;
    private double y;
    private double z;

    public EntityItemFrame(World world, BlockPosition position, EnumDirection direction) {
        this.direction = direction;
        // Keeps the block's corner coordinates; the server puts the frame near the block's centre,
        // offset by its direction.
        setPosition(position.getX(), position.getY(), position.getZ());
    }

    public int getId() {
        return id;
    }

    public UUID getUniqueID() {
        return uuid;
    }

    public double locX() {
        return x;
    }

    public double locY() {
        return y;
    }

    public double locZ() {
        return z;
    }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setInvisible(boolean invisible) {
        dataWatcher.set("invisible", invisible);
    }

    public void setItem(ItemStack item) {
        dataWatcher.set("item", item);
    }

    public DataWatcher getDataWatcher() {
        return dataWatcher;
    }

    public Packet<?> getPacket() {
        return new PacketPlayOutSpawnEntity(this, direction.ordinal());
    }
}
