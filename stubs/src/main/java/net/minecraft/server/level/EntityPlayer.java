// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.server.level;

import java.util.UUID;

import io.papermc.paper.adventure.PaperAdventure;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;

public class EntityPlayer extends EntityHuman {
    /** The connection; set by the PlayerConnection constructor. */
    public PlayerConnection b;

    @Override
    public CraftPlayer getBukkitEntity() {
        return (CraftPlayer) super.getBukkitEntity();
    }

    @Override
    public void sendMessage(IChatBaseComponent message, UUID sender) {
        getBukkitEntity().sendMessage(PaperAdventure.asAdventure(message));
    }
}
