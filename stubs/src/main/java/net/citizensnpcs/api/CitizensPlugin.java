// Stand-in for the Citizens API (net.citizensnpcs.api), written from DalsalioHUD's calls.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.plugin.Plugin;

public interface CitizensPlugin extends Plugin {
    NPCRegistry getNPCRegistry();
}
