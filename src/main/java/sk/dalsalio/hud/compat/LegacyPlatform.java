/*
 * Gathers server and Bukkit calls that the plugin needs in one form across server builds. Settings
 * from server.properties are read once at class load and served by the resource pack getters.
 * Comment parsing, player input and damage source lookups go through reflection, so the class
 * still loads where those methods are absent. Reflective failures, apart from a missing comment
 * option, surface as IllegalStateException.
 */
package sk.dalsalio.hud.compat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

import sk.dalsalio.minimap.map.icon.MarkerIcons;

/**
 * Platform bridge; APIs that differ between server versions are reached reflectively.
 */
public final class LegacyPlatform {
    /**
     * Loaded during class initialization, so a read error escapes as UncheckedIOException and
     * fails class loading.
     */
    private static final Properties SERVER = serverProperties();

    private LegacyPlatform() {
    }

    private static Properties serverProperties() {
        Properties properties = new Properties();
        Path file = Path.of("server.properties");
        // Without the file the properties stay empty, and both getters return an empty string.
        if (Files.isRegularFile(file))
            try (InputStream input = Files.newInputStream(file)) {
                properties.load(input);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        return properties;
    }

    public static String resourcePack() {
        return SERVER.getProperty("resource-pack", "");
    }

    public static String resourcePackHash() {
        return SERVER.getProperty("resource-pack-sha1", "");
    }

    /** Enables comment parsing when the running API offers it. */
    public static void parseComments(YamlConfiguration config) {
        // A missing parseComments method leaves the options unchanged and raises nothing; any
        // other reflective failure is wrapped.
        try {
            config.options().getClass().getMethod("parseComments", boolean.class)
                    .invoke(config.options(), true);
        } catch (NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static void glint(ItemMeta meta, boolean enabled) {
        // Unbreaking level 1 is added with level restrictions ignored; if the lookup yields null,
        // only the flag below is applied.
        Enchantment enchantment = Enchantment.getByKey(NamespacedKey.minecraft("unbreaking"));
        if (enchantment != null)
            if (enabled)
                meta.addEnchant(enchantment, 1, true);
            else
                meta.removeEnchant(enchantment);
        // HIDE_ENCHANTS is set whether the glint is turned on or off.
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
    }

    public static int markerModel(String marker) {
        int index = MarkerIcons.BUILTIN.indexOf(marker);
        if (index < 0) throw new IllegalArgumentException("Unknown marker: " + marker);
        // Builtin markers map to consecutive ids from 950000, so the marker at index 3 gets
        // 950003, and unknown names throw.
        return 950_000 + index;
    }

    /**
     * Reads the player's current input reflectively and packs forward, backward,
     * jump and sneak into bits 0 to 3.
     */
    public static int inputFlags(Player player) {
        try {
            java.lang.reflect.Method getInput = Player.class.getMethod("getCurrentInput");
            Object input = getInput.invoke(player);
            Class<?> type = getInput.getReturnType();
            int flags = 0;
            int bit = 1;
            for (String accessor : new String[] {"isForward", "isBackward", "isJump", "isSneak"}) {
                // Accessors are looked up on the declared return type of getCurrentInput; forward
                // plus jump gives 1 | 4 = 5.
                if ((Boolean) type.getMethod(accessor).invoke(input)) flags |= bit;
                bit <<= 1;
            }
            return flags;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Returns the causing and direct entities of the event's damage source. */
    public static Entity[] damageSources(EntityDamageEvent event) {
        try {
            java.lang.reflect.Method getDamageSource = EntityDamageEvent.class.getMethod("getDamageSource");
            Object source = getDamageSource.invoke(event);
            Class<?> type = getDamageSource.getReturnType();
            // Index 0 holds the causing entity and index 1 the direct entity, each cast from the
            // reflective result.
            return new Entity[] {
                    (Entity) type.getMethod("getCausingEntity").invoke(source),
                    (Entity) type.getMethod("getDirectEntity").invoke(source)
            };
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

}
