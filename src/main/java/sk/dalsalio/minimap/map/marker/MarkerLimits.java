/*
 * Limits how many markers with unlimited visible distance a map may hold. unlimitedCount counts
 * marker layers whose keys pass owned, that are not expired and whose distance is null or
 * non-positive. canSetUnlimited checks a permission, lets a marker that is already unlimited stay
 * so, and otherwise compares the count with the configured limit. message builds the refusal text
 * from the same limit, clamped to zero or more.
 */
package sk.dalsalio.minimap.map.marker;

import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.minimap.config.Config;
import sk.dalsalio.minimap.map.Minimap;

public final class MarkerLimits {
  private MarkerLimits() {
  }

  /**
   * Keys "player" and "death_point", and keys starting with "__" or "public::", are never counted
   * toward the limit.
   */
  public static boolean owned(String key) {
    return !key.equals("player") && !key.equals("death_point") && !key.startsWith("__")
        && !key.startsWith("public::");
  }

  /**
   * excludingKey keeps the marker being edited from counting against itself.
   */
  public static long unlimitedCount(Minimap map, String excludingKey) {
    // Reads the time once so that every marker is judged against the same instant.
    long now = System.currentTimeMillis();
    return map.secondaryLayers().entrySet().stream()
        .filter(entry -> owned(entry.getKey()) && !entry.getKey().equals(excludingKey)
            && entry.getValue() instanceof MarkerMinimapLayer marker && !marker.isExpired(now)
            && (marker.getMaxVisibleDistance() == null || marker.getMaxVisibleDistance() <= 0))
        .count();
  }

  /**
   * Example: with a limit of 3, two other unlimited markers give 2 < 3, which is allowed, while
   * three give a refusal. A negative limit is clamped to 0, which allows no new unlimited markers.
   */
  public static boolean canSetUnlimited(Minimap map, String key) {
    if (!HudAccess.has(map.holder(), "dalsalio.minimap.markers.unlimited"))
      return false;
    Object current = map.secondaryLayers().get(key);
    // A marker that is already unlimited may keep that setting even when the map is at the cap.
    if (current instanceof MarkerMinimapLayer marker && (marker.getMaxVisibleDistance() == null
        || marker.getMaxVisibleDistance() <= 0))
      return true;
    return unlimitedCount(map, key) < Math.max(0,
        Config.instance().markers.customMarkers.unlimitedLimit);
  }

  public static String message() {
    return "You can have at most "
        + Math.max(0, Config.instance().markers.customMarkers.unlimitedLimit)
        + " unlimited-distance markers. Choose a distance or remove another unlimited marker.";
  }
}
