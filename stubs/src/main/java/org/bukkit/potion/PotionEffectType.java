// Stand-in for the Paper server API (org.bukkit.potion), written from DalsalioHUD's calls.
package org.bukkit.potion;

public abstract class PotionEffectType {
    private static final PotionEffectType[] byId = new PotionEffectType[33];

    private final int id;

    protected PotionEffectType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public abstract String getName();

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PotionEffectType other && id == other.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public static PotionEffectType getById(int id) {
        if (id >= byId.length || id < 0) {
            return null;
        }
        return byId[id];
    }

    public static void registerPotionEffectType(PotionEffectType type) {
        if (byId[type.id] != null) {
            throw new IllegalArgumentException("Cannot set already-set type");
        }
        byId[type.id] = type;
    }
}
