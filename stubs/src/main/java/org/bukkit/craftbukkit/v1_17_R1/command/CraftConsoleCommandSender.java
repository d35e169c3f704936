// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.command;

import java.util.function.Consumer;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.v1_17_R1.util.Texts;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** The server console: an operator with every permission; what it is sent is printed as plain text. */
public final class CraftConsoleCommandSender implements ConsoleCommandSender {
    private final Consumer<String> out;

    public CraftConsoleCommandSender(Consumer<String> out) {
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        out.accept(Texts.plain(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        out.accept(Texts.plain(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isPermissionSet(String name) {
        return true;
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        // The attachment is only returned and never registered with the console, unlike
        // CraftBukkit, where it takes effect.
        PermissionAttachment attachment = new PermissionAttachment(plugin);
        attachment.setPermission(name, value);
        return attachment;
    }

    /**
     * This does nothing in this stub, unlike CraftBukkit, which detaches the attachment from the
     * console's permissions.
     */
    @Override
    public void removeAttachment(PermissionAttachment attachment) {
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
