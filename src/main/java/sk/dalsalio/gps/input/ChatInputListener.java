/*
 * Catches chat from players who have a GPS prompt waiting in ChatInputService, hides that message
 * from public chat, turns it into plain text and passes it to the service on the main server
 * thread. Chat from anyone else goes through untouched.
 */
package sk.dalsalio.gps.input;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

import sk.dalsalio.gps.DalsalioGpsPlugin;

public final class ChatInputListener implements Listener {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final DalsalioGpsPlugin plugin;
    private final ChatInputService service;

    public ChatInputListener(DalsalioGpsPlugin plugin, ChatInputService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Only players with a waiting prompt are affected.
        if (!service.hasPending(player.getUniqueId())) {
            return;
        }

        // Cancelling keeps the typed answer out of public chat.
        event.setCancelled(true);
        String text = PLAIN.serialize(event.message());
        // Chat arrives asynchronously; process the input on the main thread.
        Bukkit.getScheduler().runTask(plugin.owner(), () -> service.handleChat(player, text));
    }
}
