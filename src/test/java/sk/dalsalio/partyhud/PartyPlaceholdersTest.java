/*
 * Checks the party and mana placeholders through PlaceholderAPI while a vote kick is open. Alice
 * leads an open party with Bob and Carol and votes to kick Carol. Bob's parse then shows size 3,
 * himself as member 2, one of two required votes and full mana, and the unknown %dalsalio_nope%
 * stays as written. Dave, who is in no party, is parsed last.
 */
package sk.dalsalio.partyhud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

class PartyPlaceholdersTest {
    @TempDir
    Path folder;

    @Test
    void partyVoteKickAndManaValues() throws Exception {
        CraftServer server = TestServer.start(folder, "PlaceholderAPI");
        String out = TestServer.run(server, "join Alice", "join Bob", "join Carol", "Alice: /enohud party create open",
                "Bob: /enohud party join Alice", "Carol: /enohud party join Alice", "Alice: /enohud party votekick Carol",
                "papi parse Bob in=%dalsalio_party_in% size=%dalsalio_party_size% leader=%dalsalio_party_leader%"
                        + " lead=%dalsalio_party_is_leader% open=%dalsalio_party_open% m2=%dalsalio_party_member_2%"
                        + " vk=%dalsalio_party_votekick_target% %dalsalio_party_votekick_votes_kick%"
                        + "/%dalsalio_party_votekick_required% mana=%dalsalio_mana%/%dalsalio_mana_max% x=%dalsalio_nope%",
                "join Dave", "papi parse Dave in=%dalsalio_party_in% size=%dalsalio_party_size%");
        server.stop();
        // With three members one vote is not enough, so a ballot goes to Bob.
        assertTrue(out.contains("(to Bob) [Party] Vote to kick Carol: [KICK] [STAY]"), out);
        assertTrue(out.contains("in=true size=3 leader=Alice lead=false open=true m2=Bob vk=Carol 1/2 mana=100/100"
                + " x=%dalsalio_nope%"), out);
        // A player in no party gets in=false and size 0.
        assertTrue(out.contains("in=false size=0"), out);
    }
}
