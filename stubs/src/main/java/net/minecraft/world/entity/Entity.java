// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.commands.CommandListenerWrapper;
import net.minecraft.commands.ICommandListener;
import net.minecraft.network.chat.ChatComponentText;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;

/** Server-side entity; in this stand-in its identity and position come from its Bukkit entity. */
public abstract class Entity implements ICommandListener {
    /** Set by the CraftEntity that wraps this entity. */
    public CraftEntity bukkitEntity;
    /** Whether the eyes are in water; kept up to date by the server. */
    public boolean eyeInWater;

    public CraftEntity getBukkitEntity() {
        return bukkitEntity;
    }

    public IChatBaseComponent getName() {
        return new ChatComponentText(getBukkitEntity().getName());
    }

    public Vec3D getPositionVector() {
        Location location = getBukkitEntity().getLocation();
        return new Vec3D(location.getX(), location.getY(), location.getZ());
    }

    /** isEyeInWater */
    public boolean aP() {
        return eyeInWater;
    }

    public CommandListenerWrapper getCommandListener() {
        return new CommandListenerWrapper(this, getPositionVector(), this);
    }

    @Override
    public void sendMessage(IChatBaseComponent message, UUID sender) {
    }

    @Override
    public CommandSender getBukkitSender(CommandListenerWrapper wrapper) {
        return getBukkitEntity();
    }
}
