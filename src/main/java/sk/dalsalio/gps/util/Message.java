/*
 * Sends a message to any command sender, prefixed by the configured language.prefix (default gold
 * [GPS]), translating ampersand codes in both the prefix and the text.
 */
package sk.dalsalio.gps.util;

import org.bukkit.command.CommandSender;

import sk.dalsalio.gps.DalsalioGpsPlugin;

public final class Message {
    private final DalsalioGpsPlugin plugin;

    public Message(DalsalioGpsPlugin plugin) {
        this.plugin = plugin;
    }

    public void send(CommandSender sender, String text) {
        sender.sendMessage(Color.colorize(plugin.config().getString("language.prefix", "&6[GPS] &r") + text));
    }
}
