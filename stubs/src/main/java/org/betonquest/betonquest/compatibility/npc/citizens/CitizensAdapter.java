// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.compatibility.npc.citizens;

import java.util.Optional;

import net.citizensnpcs.api.npc.NPC;
import org.betonquest.betonquest.api.quest.npc.Npc;
import org.bukkit.Location;

public class CitizensAdapter implements Npc<NPC> {
    private final NPC npc;

    public CitizensAdapter(NPC npc) {
        this.npc = npc;
    }

    @Override
    public NPC getOriginal() {
        return npc;
    }

    @Override
    public Optional<Location> getLocation() {
        if (npc.isSpawned() && npc.getEntity() != null) {
            return Optional.of(npc.getEntity().getLocation());
        }
        return Optional.ofNullable(npc.getStoredLocation());
    }
}
