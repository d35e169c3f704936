// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.kernel.component;

public interface ComponentLoader {
    <T> T get(Class<T> type);
}
