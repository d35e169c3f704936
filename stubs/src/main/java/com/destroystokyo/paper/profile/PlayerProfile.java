// Stand-in for the Paper server API (com.destroystokyo.paper.profile), written from DalsalioHUD's calls.
package com.destroystokyo.paper.profile;

import java.util.Set;

/**
 * Declares only getProperties, unlike Paper's fuller profile interface.
 */
public interface PlayerProfile {
    Set<ProfileProperty> getProperties();
}
