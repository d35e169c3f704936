/*
 * Holds a named layout as an ordered list of elements built from its elements section, exposed to
 * pack building through HolderLike.
 */
package sk.dalsalio.hud.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

import sk.dalsalio.hud.pack.BuildablePack;

public class HudLayout implements BuildablePack.HolderLike {

    private final String key;
    /**
     * getElements returns this same list, so callers share the instance.
     */
    private final List<HudElement> elements = new ArrayList<>();

    public HudLayout(ConfigurationSection section) {
        this.key = section.getName().toLowerCase(Locale.ROOT);
        if (!section.isConfigurationSection("elements"))
            throw new IllegalArgumentException("No elements defined.");

        ConfigurationSection elSection = section.getConfigurationSection("elements");
        // Entries that are not sections are skipped, and any element that fails to build aborts
        // the whole layout.
        for (String k : elSection.getKeys(false)) {
            ConfigurationSection e = elSection.getConfigurationSection(k);
            if (e != null) elements.add(new HudElement(e));
        }
    }

    @Override public String getKey() { return key; }
    @Override public List<HudElement> getElements() { return elements; }
}
