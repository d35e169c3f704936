// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface IChatBaseComponent extends Message {
    @Override
    String getString();
}
