/*
 * Sends a resource pack to a player through the server's vanilla pack packet and handles only one
 * pack at a time. STACKED and stacked always report false, and add and remove always throw.
 */
package sk.dalsalio.hud.compat;

import io.papermc.paper.adventure.PaperAdventure;

import java.util.HexFormat;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.minecraft.network.protocol.game.PacketPlayOutResourcePackSend;

import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/** Single resource pack transport; this client has no stacked pack support. */
public final class PackTransport {
    public static final boolean STACKED = false;

    private PackTransport() {}

    public static boolean stacked(Player player) { return STACKED; }

    /**
     * The hash is sent as lowercase hex, or as an empty string when it is null. A null prompt is
     * sent as null; any other prompt is converted to a vanilla component first.
     */
    public static void main(Player player, UUID id, String url, byte[] hash,
            Component prompt, boolean required) {
        ((CraftPlayer) player).getHandle().b.sendPacket(new PacketPlayOutResourcePackSend(
                url, hash == null ? "" : HexFormat.of().formatHex(hash), required,
                prompt == null ? null : PaperAdventure.asVanilla(prompt)));
    }

    /**
     * Every status event resolves to the main pack id, whatever the event carries.
     */
    public static UUID id(PlayerResourcePackStatusEvent event, UUID main) { return main; }

    public static void remove(Player player, UUID id) {
        throw new IllegalStateException("Stacked packs unavailable on this client");
    }

    public static void add(Player player, UUID id, String url, byte[] hash, String prompt, boolean required) {
        throw new IllegalStateException("Use the composed pack on this client");
    }
}
