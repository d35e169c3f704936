// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandListenerWrapper;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

/** A parsed player name or one of the selectors @s, @a, @p, @r (selector arguments are not supported). */
public class EntitySelector {
    private final String playerName;
    private final char selector;

    public EntitySelector(String playerName, char selector) {
        this.playerName = playerName;
        this.selector = selector;
    }

    /** findPlayers */
    public List<EntityPlayer> d(CommandListenerWrapper source) throws CommandSyntaxException {
        if (playerName != null) {
            Player player = Bukkit.getPlayerExact(playerName);
            return player == null ? List.of() : List.of(((CraftPlayer) player).getHandle());
        }
        if (selector == 's') {
            return source.getEntity() instanceof EntityPlayer player ? List.of(player) : List.of();
        }
        List<EntityPlayer> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            players.add(((CraftPlayer) player).getHandle());
        }
        if (players.isEmpty() || selector == 'a') {
            return players;
        }
        if (selector == 'r') {
            return List.of(players.get(ThreadLocalRandom.current().nextInt(players.size())));
        }
        Vec3D origin = source.getPosition();
        return List.of(players.stream().min(Comparator.comparingDouble(player -> {
            Vec3D at = player.getPositionVector();
            return (at.b - origin.b) * (at.b - origin.b) + (at.c - origin.c) * (at.c - origin.c)
                    + (at.d - origin.d) * (at.d - origin.d);
        })).orElseThrow());
    }
}
