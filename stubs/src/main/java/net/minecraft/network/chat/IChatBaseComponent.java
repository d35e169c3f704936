// Stand-in for Minecraft server internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface IChatBaseComponent extends Message {
    @Override
    String getString();
}
