// Stand-in for the ModelEngine API (com.ticxo.modelengine.api), written from DalsalioHUD's calls (hud/pack/GeneratedPackBridge).
package com.ticxo.modelengine.api.events;

import com.ticxo.modelengine.api.generator.ModelGenerator;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Called at each phase of the model generation. */
public class ModelRegistrationEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ModelGenerator.Phase phase;

    public ModelRegistrationEvent(ModelGenerator.Phase phase) {
        this.phase = phase;
    }

    public ModelGenerator.Phase getPhase() {
        return phase;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
