/*
 * Sets an ARGB shadow color on an Adventure Component, Style or Style.Builder through method
 * handles resolved once at class load. When the ShadowColor class is absent, METHODS is null,
 * SHADOWS is false and shadow returns its argument unchanged. When the class exists but a setter
 * is missing, class initialisation fails.
 */
package sk.dalsalio.hud.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.Style;

/** Applies text shadows through reflection when the loaded Adventure version supports them. */
public final class TextCompat {
    private static final MethodHandle[] METHODS = methods();
    public static final boolean SHADOWS = METHODS != null;

    private TextCompat() { }

    private static MethodHandle[] methods() {
        try {
            Class<?> shadow = Class.forName("net.kyori.adventure.text.format.ShadowColor");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // Slot 0 holds the ShadowColor factory. Slots 1 to 3 follow the owners order and match
            // kind in shadow.
            MethodHandle[] handles = new MethodHandle[4];
            handles[0] = lookup.unreflect(shadow.getMethod("shadowColor", int.class)).asType(MethodType.methodType(Object.class, int.class));
            Class<?>[] owners = {Component.class, Style.class, Style.Builder.class};
            for (int i = 0; i < owners.length; i++) {
                for (Method method : owners[i].getMethods()) {
                    // Takes the first public one-argument shadowColor that accepts a ShadowColor
                    // and adapts it to (Object, Object) Object, so one erased call shape serves
                    // all three owners.
                    if (method.getName().equals("shadowColor") && method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(shadow)) {
                        handles[i + 1] = lookup.unreflect(method).asType(MethodType.methodType(Object.class, Object.class, Object.class));
                        break;
                    }
                }
                if (handles[i + 1] == null) throw new IllegalStateException("No compatible Adventure shadow setter");
            }
            return handles;
        } catch (ClassNotFoundException unsupported) {
            return null;
        } catch (ReflectiveOperationException broken) {
            throw new ExceptionInInitializerError(broken);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T shadow(T text, int argb) {
        if (!SHADOWS) return text;
        // A null text also yields kind 0, and building the exception message then throws
        // NullPointerException.
        int kind = text instanceof Component ? 1 : text instanceof Style ? 2 : text instanceof Style.Builder ? 3 : 0;
        if (kind == 0) throw new IllegalArgumentException("Unsupported text style: " + text.getClass().getName());
        try {
            // invokeExact needs the call-site types to equal the adapted handle types exactly,
            // hence the Object casts. Any failure thrown here is wrapped in an
            // IllegalStateException.
            Object shadow = (Object) METHODS[0].invokeExact(argb);
            return (T) (Object) METHODS[kind].invokeExact((Object) text, shadow);
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot apply text shadow", failure);
        }
    }
}
