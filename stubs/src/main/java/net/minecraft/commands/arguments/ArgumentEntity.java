// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandListenerWrapper;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.ChatComponentText;
import net.minecraft.server.level.EntityPlayer;

public class ArgumentEntity implements ArgumentType<EntitySelector> {
    /** NO_PLAYERS_FOUND */
    public static final SimpleCommandExceptionType e =
            new SimpleCommandExceptionType(new ChatComponentText("No player was found"));
    private static final SimpleCommandExceptionType UNKNOWN_SELECTOR =
            new SimpleCommandExceptionType(new ChatComponentText("Unknown selector type"));

    /** players: any number of players, by name or by @s, @a, @p, @r */
    public static ArgumentEntity d() {
        return new ArgumentEntity();
    }

    /** getPlayers */
    public static Collection<EntityPlayer> f(CommandContext<CommandListenerWrapper> context, String name)
            throws CommandSyntaxException {
        List<EntityPlayer> players = context.getArgument(name, EntitySelector.class).d(context.getSource());
        if (players.isEmpty()) {
            throw e.create();
        }
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            int start = reader.getCursor();
            reader.skip();
            char type = reader.canRead() ? reader.read() : ' ';
            // Here @e and bracketed selector arguments such as @a[...] fail as unknown selectors,
            // while the game parses the arguments.
            if ("sapr".indexOf(type) < 0 || reader.canRead() && reader.peek() != ' ') {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader);
            }
            return new EntitySelector(null, type);
        }
        // A bare word is read only as a player name; the game also accepts entity UUIDs.
        return new EntitySelector(reader.readUnquotedString(), ' ');
    }
}
