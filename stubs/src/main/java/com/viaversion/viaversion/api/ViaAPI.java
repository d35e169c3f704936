// Stand-in for the ViaVersion API (com.viaversion.viaversion.api), written from DalsalioHUD's calls.
package com.viaversion.viaversion.api;

import java.util.UUID;

public interface ViaAPI {
    /** The protocol of the player's client, or -1 when the player is not connected. */
    int getPlayerVersion(UUID player);
}
