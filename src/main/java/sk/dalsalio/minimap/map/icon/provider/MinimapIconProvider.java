/*
 * Describes a keyed icon store in which icons are registered and fetched by key. The default
 * genericIconKeys gives every key that is not special.
 */
package sk.dalsalio.minimap.map.icon.provider;

import java.util.HashSet;
import java.util.Set;

import sk.dalsalio.minimap.map.icon.MinimapIcon;

public interface MinimapIconProvider {
  MinimapIcon getIcon(String key);

  void registerIcon(String key, MinimapIcon icon);

  Set<String> allKeys();

  Set<String> specialIconKeys();

  /** All keys except the special icon keys. */
  default Set<String> genericIconKeys() {
    // Copies the keys first so that removeAll leaves the set returned by allKeys untouched. The
    // result is a mutable, unordered HashSet.
    Set<String> keys = new HashSet<>(allKeys());
    keys.removeAll(specialIconKeys());
    return keys;
  }
}
