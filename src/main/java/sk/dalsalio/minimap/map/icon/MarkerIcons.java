/*
 * Catalogs marker keys and turns them into display data. BUILTIN fixes the presets and their
 * order, QUEST_STATES lists the quest status keys, and GLYPHS joins both with ten extra keys to
 * form the set that hasGlyph checks. selectable lists a provider's generic keys with the presets
 * it has first, in BUILTIN order, and all others after them. textureKey maps a key to its texture
 * lookup name, and label maps it to readable text.
 */
package sk.dalsalio.minimap.map.icon;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import sk.dalsalio.minimap.map.icon.provider.MinimapIconProvider;

/** Catalog of marker presets and glyph keys. */
public final class MarkerIcons {
  /**
   * The order of this list is the order in which selectable puts the presets it returns.
   */
  public static final List<String> BUILTIN = List.of("home", "village", "chest", "pig", "quest_!",
      "quest_questionmark", "camp", "cave", "mine", "portal", "shop", "bank", "anvil", "fishing",
      "farm", "stable", "boss", "danger", "waypoint", "treasure");
  public static final int PAGE_SIZE = 6;
  public static final List<String> QUEST_STATES = List.of("quest_available", "quest_daily",
      "quest_active", "quest_incomplete", "quest_complete", "quest_unavailable");
  /**
   * Holds 36 keys: the 20 presets, then death, offscreen_player and party_1 to party_8, then the 6
   * quest states; Stream.toList gives an unmodifiable list.
   */
  public static final List<String> GLYPHS = Stream
      .concat(Stream.concat(BUILTIN.stream(),
          java.util.stream.Stream.of("death", "offscreen_player", "party_1", "party_2", "party_3",
              "party_4", "party_5", "party_6", "party_7", "party_8")),
          QUEST_STATES.stream())
      .toList();

  private MarkerIcons() {
  }

  /**
   * The replacement works on substrings, so any key containing "quest_!" is rewritten, and keys
   * without it come back unchanged.
   */
  public static String textureKey(String key) {
    /*
     * The quest '!' preset keeps its key, but its texture is looked up under a name without '!'.
     */
    return key.replace("quest_!", "quest_exclamation");
  }

  /**
   * Presets that the provider lacks are left out. Example: generic keys {"Zoo", "home", "apple"}
   * give [home, apple, Zoo].
   */
  public static List<String> selectable(MinimapIconProvider provider) {
    Set<String> keys = provider.genericIconKeys();
    ArrayList<String> out = new ArrayList<>();
    for (String key : BUILTIN) {
      if (keys.contains(key)) out.add(key);
    }
    /*
     * Remaining non-builtin keys are appended in sorted order, since the set's order is unstable.
     */
    keys.stream().filter(key -> !BUILTIN.contains(key))
        .sorted(String.CASE_INSENSITIVE_ORDER).forEach(out::add);
    // The caller gets an unmodifiable list.
    return List.copyOf(out);
  }

  /**
   * Any key without a case of its own is capitalised and has its underscores turned into spaces,
   * so "fishing_spot" becomes "Fishing spot". An empty key becomes "Marker", and a null key throws
   * NullPointerException at the switch.
   */
  public static String label(String marker) {
    return switch (marker) {
    case "quest_!" -> "Quest";
    case "quest_questionmark" -> "Quest help";
    case "cave" -> "Dungeon";
    case "camp" -> "Camp";
    case "death" -> "Death location";
    case "quest_available" -> "Available quest";
    case "quest_daily" -> "Daily quest";
    case "quest_active" -> "Quest target";
    case "quest_incomplete" -> "In progress";
    case "quest_complete" -> "Ready to turn in";
    case "quest_unavailable" -> "Locked quest";
    default -> marker.isEmpty() ? "Marker"
        : Character.toUpperCase(marker.charAt(0)) + marker.substring(1).replace('_', ' ');
    };
  }

  /** True for keys that have a built-in glyph. */
  public static boolean hasGlyph(String key) {
    // This is a linear scan of the 36 keys in GLYPHS.
    return GLYPHS.contains(key);
  }
}
