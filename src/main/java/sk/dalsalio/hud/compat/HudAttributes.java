/*
 * Looks up each attribute constant by its current field name, then by its older one, once during
 * class initialization.
 */
package sk.dalsalio.hud.compat;

import org.bukkit.attribute.Attribute;

/** Resolves Bukkit's attribute constants under either of their field names. */
public final class HudAttributes {
    public static final Attribute MAX_HEALTH = find("MAX_HEALTH", "GENERIC_MAX_HEALTH");
    public static final Attribute ARMOR = find("ARMOR", "GENERIC_ARMOR");

    private HudAttributes() {
    }

    private static Attribute find(String current, String legacy) {
        for (String name : new String[] {current, legacy}) {
            try {
                // A missing field moves on to the next name; any other reflective failure, or both
                // names missing, throws ExceptionInInitializerError, so the class fails to
                // initialize.
                return (Attribute) Attribute.class.getField(name).get(null);
            } catch (NoSuchFieldException ignored) {
                // Try the next name.
            } catch (ReflectiveOperationException exception) {
                throw new ExceptionInInitializerError(exception);
            }
        }
        throw new ExceptionInInitializerError("Missing Bukkit attribute: " + current);
    }
}
