/*
 * Party HUD listener whose constructor, start, stop and clear have empty bodies; renderFor asks
 * the DalsalioHUD renderer to refresh the viewer's theme.
 */
package sk.dalsalio.partyhud.hud;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.partyhud.locator.LocatorService;
import sk.dalsalio.partyhud.party.PartyService;

public final class HudService implements Listener {

    public HudService(Plugin plugin,PartyService partyService,LocatorService locatorService){
    }

    public void start(){
    }

    public void stop(){
    }

    public void renderFor(Player viewer){
        // Assumes DalsalioHUD.getInstance() returns an instance; its result is used without a null
        // check.
        DalsalioHUD.getInstance().renderer().refreshTheme(viewer);
    }

    public void clear(Player viewer){
    }

}
