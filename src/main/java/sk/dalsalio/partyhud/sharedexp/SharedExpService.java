/*
 * Bukkit listener that passes each player exp change to SharedExpHandler, together with its
 * plugin, party service and its own guard set.
 */
package sk.dalsalio.partyhud.sharedexp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.partyhud.party.PartyService;

public class SharedExpService implements Listener {

    private final Plugin plugin;
    private final PartyService partyService;
    /**
     * One guard set per listener, shared by all its events and wrapped so that concurrent add and
     * remove calls are synchronized.
     */
    private final Set<UUID> awardingGuard = Collections.synchronizedSet(new HashSet<UUID>());

    public SharedExpService(Plugin plugin, PartyService partyService) {
        this.plugin = plugin;
        this.partyService = partyService;
    }

    @EventHandler
    public void onExp(PlayerExpChangeEvent e) {
        SharedExpHandler.handle(plugin, partyService, e, awardingGuard);
    }
}
