/*
 * Base for command trees: it keeps the plugin for its subclasses, and each subclass adds its nodes
 * to the dispatcher it is handed in register.
 */
package sk.dalsalio.minimap.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandListenerWrapper;

import sk.dalsalio.minimap.DalsalioMinimap;

/** A Brigadier command tree of the minimap module. */
public abstract class BrigadierCommand {
    private final DalsalioMinimap plugin;

    protected BrigadierCommand(DalsalioMinimap plugin) {
        this.plugin = plugin;
    }

    public DalsalioMinimap getPlugin() {
        return plugin;
    }

    public abstract void register(CommandDispatcher<CommandListenerWrapper> dispatcher);
}
