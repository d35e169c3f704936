// Stand-in for the MythicDungeons API (net.playavalon.mythicdungeons), written from DalsalioHUD's calls.
package net.playavalon.mythicdungeons.player;

import net.playavalon.mythicdungeons.api.party.IDungeonParty;

public interface MythicPlayer {
    void setDungeonParty(IDungeonParty party);

    IDungeonParty getDungeonParty();
}
