// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandListenerWrapper;
import net.minecraft.network.chat.ChatComponentText;
import net.minecraft.world.phys.Vec3D;

/** Three world coordinates; local (^) coordinates are not supported by this stand-in. */
public class ArgumentVec3 implements ArgumentType<IVectorPosition> {
    /** ERROR_NOT_COMPLETE */
    public static final SimpleCommandExceptionType a =
            new SimpleCommandExceptionType(new ChatComponentText("Incomplete (expected 3 coordinates)"));
    private static final SimpleCommandExceptionType LOCAL_UNSUPPORTED =
            new SimpleCommandExceptionType(new ChatComponentText("Local coordinates (^) are not supported"));

    private final boolean centerCorrect;

    public ArgumentVec3(boolean centerCorrect) {
        this.centerCorrect = centerCorrect;
    }

    /** vec3: integer x and z are moved to the block centre */
    public static ArgumentVec3 a() {
        return new ArgumentVec3(true);
    }

    /** getVec3 */
    public static Vec3D a(CommandContext<CommandListenerWrapper> context, String name) {
        return context.getArgument(name, IVectorPosition.class).a(context.getSource());
    }

    @Override
    public IVectorPosition parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw a.createWithContext(reader);
                }
                reader.skip();
            }
            if (!reader.canRead()) {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedDouble().createWithContext(reader);
            }
            if (reader.peek() == '^') {
                throw LOCAL_UNSUPPORTED.createWithContext(reader);
            }
            if (reader.peek() == '~') {
                reader.skip();
                relative[i] = true;
                values[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
            } else {
                int numberStart = reader.getCursor();
                values[i] = reader.readDouble();
                if (centerCorrect && i != 1 && reader.getString().substring(numberStart, reader.getCursor()).indexOf('.') < 0) {
                    values[i] += 0.5;
                }
            }
        }
        return new VectorPosition(values[0], relative[0], values[1], relative[1], values[2], relative[2]);
    }
}
