/*
 * Lists the marker categories. fromString trims and uppercases its input and falls back to GENERAL
 * for null, blank or unknown text.
 */
package sk.dalsalio.minimap.map.marker;

import java.util.Locale;

public enum MarkerCategory {
  GENERAL, HOME, WARPS, PARTY, QUEST, DANGER;

  public static MarkerCategory fromString(String s) {
    if (s == null || s.isBlank())
      return GENERAL;
    try {
      // Locale.ENGLISH keeps the uppercasing independent of the default locale. Example: " quest "
      // becomes QUEST.
      return MarkerCategory.valueOf(s.trim().toUpperCase(Locale.ENGLISH));
    } catch (IllegalArgumentException e) {
      return GENERAL;
    }
  }
}
