// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.commands;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class CommandDispatcher {
    /** literal */
    public static LiteralArgumentBuilder<CommandListenerWrapper> a(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandListenerWrapper, T> a(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
