// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.commands;

import java.util.UUID;

import net.minecraft.network.chat.IChatBaseComponent;

import org.bukkit.command.CommandSender;

public interface ICommandListener {
    void sendMessage(IChatBaseComponent message, UUID sender);

    CommandSender getBukkitSender(CommandListenerWrapper wrapper);
}
