// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.attribute;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

/** An attribute of a living entity with its base value (no modifiers in the stand-in). */
public final class CraftAttributeInstance implements AttributeInstance {
    private final Attribute attribute;
    private double base;

    public CraftAttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return base;
    }

    public void setBaseValue(double value) {
        base = value;
    }

    @Override
    public double getValue() {
        // Modifiers are ignored here, unlike Paper, which applies them.
        return base;
    }
}
