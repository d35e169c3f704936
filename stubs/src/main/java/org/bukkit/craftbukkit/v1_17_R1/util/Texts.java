// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Text as the console prints it: plain, with private-use and other non-printing characters as code points. */
public final class Texts {
    private Texts() {
    }

    public static String plain(Component component) {
        return component == null ? "" : escape(PlainTextComponentSerializer.plainText().serialize(component));
    }

    /** A legacy (section sign) string as plain text. */
    public static String plain(String legacy) {
        return legacy == null ? "" : plain(legacy(legacy));
    }

    public static Component legacy(String legacy) {
        return LegacyComponentSerializer.legacySection().deserialize(legacy);
    }

    public static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        text.codePoints().forEach(cp -> {
            int type = Character.getType(cp);
            boolean hidden = type == Character.PRIVATE_USE || type == Character.UNASSIGNED || type == Character.CONTROL
                    || type == Character.FORMAT || type == Character.SURROGATE;
            if (cp == ' ' || !hidden && !Character.isWhitespace(cp)) {
                out.appendCodePoint(cp);
            } else if (cp <= 0xFFFF) {
                out.append(String.format("\\u%04X", cp));
            } else {
                out.append(String.format("\\U%08X", cp));
            }
        });
        return out.toString();
    }
}
