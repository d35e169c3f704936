/*
 * Expands PlaceholderAPI placeholders in text through reflection, so no PlaceholderAPI classes are
 * referenced directly. Text comes back unchanged when PlaceholderAPI is absent or the call fails.
 */
package sk.dalsalio.partyhud.util;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlaceholderResolver {
  private static boolean checked = false;
  private static Method setPlaceholders = null;

  private PlaceholderResolver() {}

  private static void check() {
    if (checked) return;
    // The flag is set before the lookup, so the check runs only once; if PlaceholderAPI was not
    // enabled at the first call, it is never looked up again.
    checked = true;
    try {
      if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
        Class<?> clazz = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
        setPlaceholders = clazz.getMethod("setPlaceholders", Player.class, String.class);
      }
    } catch (Throwable ignored) {
      setPlaceholders = null;
    }
  }

  public static String resolve(Player p, String text) {
    if (text == null) return "";
    check();
    if (setPlaceholders == null) return text;
    try {
      Object out = setPlaceholders.invoke(null, p, text);
      return out == null ? text : String.valueOf(out);
    } catch (Throwable t) {
      return text;
    }
  }
}
