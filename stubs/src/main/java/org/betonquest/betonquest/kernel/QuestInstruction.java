// Stand-in for BetonQuest (its instruction parsing), written from DalsalioHUD's calls.
package org.betonquest.betonquest.kernel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.config.quest.QuestPackage;
import org.betonquest.betonquest.api.instruction.Argument;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.instruction.chain.ArgumentChain;
import org.betonquest.betonquest.api.instruction.chain.NumberArgumentChain;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * "type arg1 arg2 key:value …" (double quotes keep spaces): the pointer starts at the type, each get() reads the next
 * element, get(key, default) reads "key:value". Values are parsed when the instruction is parsed.
 */
final class QuestInstruction implements Instruction {
    private static final Pattern PART = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final QuestPackage pack;
    private final List<String> parts;
    private int pointer;

    QuestInstruction(QuestPackage pack, List<String> parts, int pointer) {
        this.pack = pack;
        this.parts = parts;
        this.pointer = pointer;
    }

    static List<String> split(String instruction) {
        List<String> parts = new ArrayList<>();
        Matcher matcher = PART.matcher(instruction == null ? "" : instruction);
        while (matcher.find()) parts.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        return parts;
    }

    /** The value of an optional "key:value" element. */
    Optional<String> option(String key) {
        return parts.stream().filter(part -> part.startsWith(key + ":")).map(part -> part.substring(key.length() + 1))
                .findFirst();
    }

    @Override
    public QuestPackage getPackage() {
        return pack;
    }

    @Override
    public String current() {
        return pointer < 0 || pointer >= parts.size() ? "" : parts.get(pointer);
    }

    @Override
    public String nextElement() throws QuestException {
        if (pointer + 1 >= parts.size()) {
            throw new QuestException("Not enough arguments in '" + String.join(" ", parts) + "'");
        }
        return parts.get(++pointer);
    }

    @Override
    public List<String> getValueParts() {
        return parts.isEmpty() ? List.of() : List.copyOf(parts.subList(1, parts.size()));
    }

    @Override
    public ArgumentChain<String> string() {
        return chain(value -> value);
    }

    @Override
    public NumberArgumentChain number() {
        Parser<Number> parser = QuestInstruction::number;
        ArgumentChain<Number> plain = chain(parser);
        return new NumberArgumentChain() {
            @Override
            public Argument<Number> get() throws QuestException {
                return plain.get();
            }

            @Override
            public Argument<Number> get(String key, Number defaultValue) throws QuestException {
                return plain.get(key, defaultValue);
            }

            @Override
            public ArgumentChain<Number> inRange(Number min, Number maxExclusive) {
                return chain(value -> {
                    Number number = number(value);
                    if (number.doubleValue() < min.doubleValue() || number.doubleValue() >= maxExclusive.doubleValue()) {
                        throw new QuestException(value + " is not in [" + min + ", " + maxExclusive + ")");
                    }
                    return number;
                });
            }
        };
    }

    @Override
    public ArgumentChain<Location> location() {
        return chain(QuestInstruction::location);
    }

    @Override
    public ArgumentChain<Boolean> bool() {
        return chain(value -> {
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                throw new QuestException("Not true or false: " + value);
            }
            return Boolean.parseBoolean(value);
        });
    }

    @Override
    public ArgumentChain<Component> component() {
        return chain(QuestInstruction::component);
    }

    static Component component(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text.replace('§', '&'));
    }

    static Number number(String value) throws QuestException {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new QuestException("Not a number: " + value);
        }
    }

    /** "x;y;z;world[;yaw;pitch]". */
    static Location location(String value) throws QuestException {
        String[] parts = value.split(";");
        if (parts.length < 4) throw new QuestException("Location must be x;y;z;world: " + value);
        World world = Bukkit.getWorld(parts[3]);
        if (world == null) throw new QuestException("No world " + parts[3]);
        Location location = new Location(world, number(parts[0]).doubleValue(), number(parts[1]).doubleValue(),
                number(parts[2]).doubleValue());
        if (parts.length >= 6) {
            location.setYaw(number(parts[4]).floatValue());
            location.setPitch(number(parts[5]).floatValue());
        }
        return location;
    }

    private <T> ArgumentChain<T> chain(Parser<T> parser) {
        return new ArgumentChain<>() {
            @Override
            public Argument<T> get() throws QuestException {
                T value = parser.parse(nextElement());
                // The returned Argument ignores the profile it is given and always yields the
                // value parsed here, unlike BetonQuest, which resolves variables in instruction
                // arguments for each profile.
                return profile -> value;
            }

            @Override
            public Argument<T> get(String key, T defaultValue) throws QuestException {
                Optional<String> raw = option(key);
                T value = raw.isPresent() ? parser.parse(raw.get()) : defaultValue;
                return profile -> value;
            }
        };
    }

    @FunctionalInterface
    private interface Parser<T> {
        T parse(String value) throws QuestException;
    }
}
