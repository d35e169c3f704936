// Stand-in for the ViaVersion API (com.viaversion.viaversion.api), written from DalsalioHUD's calls.
package com.viaversion.viaversion.api;

/** Holds the API of the enabled ViaVersion plug-in. */
public final class Via {
    private static ViaAPI api;

    private Via() {
    }

    public static void init(ViaAPI instance) {
        api = instance;
    }

    public static ViaAPI getAPI() {
        if (api == null) {
            throw new IllegalArgumentException("ViaVersion has not loaded the platform yet");
        }
        return api;
    }
}
