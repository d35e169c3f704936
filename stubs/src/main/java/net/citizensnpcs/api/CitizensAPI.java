// Stand-in for the Citizens API (net.citizensnpcs.api), written from DalsalioHUD's calls.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {
    private static CitizensPlugin implementation;

    private CitizensAPI() {}

    public static CitizensPlugin getImplementation() {
        if (implementation == null) throw new IllegalStateException("no implementation set");
        return implementation;
    }

    public static void setImplementation(CitizensPlugin implementation) {
        CitizensAPI.implementation = implementation;
    }

    public static NPCRegistry getNPCRegistry() {
        return getImplementation().getNPCRegistry();
    }
}
