// Stand-in for the MythicCrucible API (io.lumine.mythiccrucible), written from DalsalioHUD's calls (hud/pack/GeneratedPackBridge).
package io.lumine.mythiccrucible.events;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Called when the generated pack was written; asynchronous when the generation ran off the main thread. */
public class MythicCrucibleGeneratePackEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final File zippedPack;

    public MythicCrucibleGeneratePackEvent(File zippedPack) {
        super(!Bukkit.isPrimaryThread());
        this.zippedPack = zippedPack;
    }

    public File getZippedPack() {
        return zippedPack;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
