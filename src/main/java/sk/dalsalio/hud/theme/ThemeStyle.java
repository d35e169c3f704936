/*
 * Maps known base font keys to one variant key per HUD theme, and rewrites fonts in Adventure
 * component trees to the chosen theme's variant. The table is built once, when the class loads,
 * from fixed panel and UI font keys plus any keys listed in an optional classpath properties file.
 * Painting walks the tree depth first. It copies a child list only when some child actually
 * changed, so untouched subtrees keep their original instances.
 */
package sk.dalsalio.hud.theme;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import sk.dalsalio.hud.compat.LegacyText;

public final class ThemeStyle {
    /**
     * Each array has one slot per HudTheme constant, indexed by ordinal.
     */
    private static final Map<Key, Key[]> FONTS = fonts();

    private ThemeStyle() {}

    private static Map<Key, Key[]> fonts() {
        Set<String> bases = new LinkedHashSet<>();
        for (String panel : List.of("player-panel", "target-panel", "party-panel", "gps-panel")) {
            bases.add("enorialshud:layout/" + panel + "/textures");
        }
        for (String set : List.of("player", "player-compact")) {
            bases.add("enorialshud:layout/player-panel/fonts/" + set + "/head");
        }
        bases.add("dalsalio:quest_log/ui");
        bases.add("dalsalio:conversation/ui");
        // A missing index file is skipped. A read failure is rethrown unchecked, which fails class
        // initialisation. Only the property names are used, and names that repeat a built-in key
        // are ignored by the set.
        try (InputStream stream = ThemeStyle.class.getResourceAsStream("/theme-fonts.properties")) {
            if (stream != null) {
                Properties index = new Properties();
                index.load(stream);
                bases.addAll(index.stringPropertyNames());
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load theme font index", exception);
        }
        Map<Key, Key[]> fonts = new HashMap<>();
        for (String raw : bases) {
            Key base = Key.key(raw);
            Key[] variants = new Key[HudTheme.values().length];
            for (HudTheme theme : HudTheme.values()) {
                // ORIGINAL keeps the base key. Other themes insert themes/<id>/ before the value
                // in the same namespace, so dalsalio:quest_log/ui becomes
                // dalsalio:themes/<id>/quest_log/ui.
                variants[theme.ordinal()] = theme == HudTheme.ORIGINAL
                        ? base
                        : Key.key(base.namespace(), "themes/" + theme.id() + "/" + base.value());
            }
            fonts.put(base, variants);
        }
        return Map.copyOf(fonts);
    }

    /** Replaces every known font in the component tree with the active theme's variant. */
    public static Component paint(Component component, HudTheme theme) {
        // ORIGINAL needs no rewriting, and an empty component is returned as is.
        if (theme == HudTheme.ORIGINAL || component.equals(Component.empty())) return component;
        // Fonts that are not in the table are left unchanged.
        Key[] variants = LegacyText.font(component) == null ? null : FONTS.get(LegacyText.font(component));
        Component painted = variants == null ? component : LegacyText.font(component, variants[theme.ordinal()]);
        List<Component> children = component.children();
        List<Component> next = null;
        for (int index = 0; index < children.size(); index++) {
            Component source = children.get(index);
            Component child = paint(source, theme);
            // Identity comparison: the recursion returns the same instance when nothing below it
            // changed.
            if (child != source) {
                if (next == null) next = new ArrayList<>(children);
                next.set(index, child);
            }
        }
        return next == null ? painted : painted.children(next);
    }
}
