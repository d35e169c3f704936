package sk.dalsalio.hud.compat;

import io.papermc.paper.adventure.PaperAdventure;

import net.kyori.adventure.text.Component;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

/** Reopens the currently focused container with a new title. */
public final class SocialMenuTitle {
    private SocialMenuTitle() {}

    public static void update(Player player, Component title) {
        EntityPlayer entity = ((CraftPlayer) player).getHandle();
        // Resends the open-window packet for the live container, then refreshes its contents.
        entity.b.sendPacket(new PacketPlayOutOpenWindow(entity.bV.j, entity.bV.getType(), PaperAdventure.asVanilla(title)));
        player.updateInventory();
    }
}
