/*
 * Encodes menu head model names into custom model data numbers and writes them onto item metadata.
 * It uses item-model and tooltip setters found by reflection when the server API has them, and
 * falls back to other ways of hiding the tooltip when it does not.
 */
package sk.dalsalio.hud.compat;

import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

public final class MenuHead {

    /**
     * Null when ItemMeta lacks the method. Each use checks for null before invoking.
     */
    private static final Method ITEM_MODEL = method("setItemModel", NamespacedKey.class);
    private static final Method HIDE_TOOLTIP = method("setHideTooltip", boolean.class);

    private MenuHead() {}

    private static Method method(String name, Class<?> type) {
        try { return ItemMeta.class.getMethod(name, type); }
        catch (NoSuchMethodException ignored) { return null; }
    }

    public static int modelId(String model) {
        String prefix = "dalsalio:menu/head_";
        if (!model.startsWith(prefix)) throw new IllegalArgumentException("Unknown menu head: " + model);
        String[] parts = model.substring(prefix.length()).split("_");
        if (parts.length != 3) throw new IllegalArgumentException("Invalid menu head: " + model);
        // A bad number throws NumberFormatException, which is an IllegalArgumentException.
        int x = Integer.parseInt(parts[0]), y = Integer.parseInt(parts[1]), z = Integer.parseInt(parts[2]);
        if (x < -16 || x > 15 || y < -16 || y > 15 || z < 1 || z > 63)
            throw new IllegalArgumentException("Menu head geometry out of range: " + model);
        // x+16 and y+16 each fit in 5 bits, placed at bits 11 and 6, and z uses bits 0 to 5.
        // head_0_-2_5 gives 900000 + 32768 + 896 + 5 = 933669.
        return 900_000 + ((x + 16) << 11) + ((y + 16) << 6) + z;
    }

    public static void apply(ItemMeta meta, String model) {
        apply(meta, model, ClientRenderProfile.nativeProfile());
    }

    public static void apply(ItemMeta meta, String model, ClientRenderProfile profile) {
        try {
            if (ITEM_MODEL != null && profile.itemModel()) ITEM_MODEL.invoke(meta, NamespacedKey.fromString(model));
            // Custom model data is set in every case, including when the item model is also set.
            meta.setCustomModelData(modelId(model));
            if (HIDE_TOOLTIP != null) HIDE_TOOLTIP.invoke(meta, true);
            else {
                // Without the tooltip setter, an empty name and every ItemFlag are used instead.
                meta.displayName(Component.empty());
                meta.addItemFlags(ItemFlag.values());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot apply menu head model", e);
        }
    }
}
