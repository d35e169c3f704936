// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import io.papermc.paper.adventure.AdventureComponent;
import io.papermc.paper.adventure.PaperAdventure;

import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;
import net.minecraft.network.chat.ChatComponentText;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.command.CommandSender;

/** The source of a command: who runs it, where, and as which entity. */
public class CommandListenerWrapper {
    /** REQUIRES_PLAYER */
    public static final SimpleCommandExceptionType a =
            new SimpleCommandExceptionType(new ChatComponentText("A player is required to run this command here"));
    private static final UUID NIL = new UUID(0L, 0L);

    private final ICommandListener base;
    private final Vec3D position;
    private final Entity entity;

    public CommandListenerWrapper(ICommandListener base, Vec3D position, Entity entity) {
        this.base = base;
        this.position = position;
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /** getPlayerOrException */
    public EntityPlayer h() throws CommandSyntaxException {
        if (entity instanceof EntityPlayer player) {
            return player;
        }
        throw a.create();
    }

    public Vec3D getPosition() {
        return position;
    }

    public CommandSender getBukkitSender() {
        return base.getBukkitSender(this);
    }

    /** Sends feedback to the source; the stand-in does not also broadcast it to operators. */
    public void sendMessage(IChatBaseComponent message, boolean broadcastToOps) {
        base.sendMessage(message, NIL);
    }

    public void sendFailureMessage(IChatBaseComponent message) {
        base.sendMessage(new AdventureComponent(PaperAdventure.asAdventure(message).colorIfAbsent(NamedTextColor.RED)), NIL);
    }
}
