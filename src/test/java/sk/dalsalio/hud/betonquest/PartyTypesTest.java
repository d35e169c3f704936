/*
 * Runs a test server through the party life cycle of three players and checks which party
 * conditions, actions and objectives react at each step. Each TestServer.run call returns the
 * combined output of its commands, and the assertions search that text for the expected lines.
 */
package sk.dalsalio.hud.betonquest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J49: the enoparty conditions, actions and objectives while two players form and leave a party. */
class PartyTypesTest {
    @TempDir
    Path folder;

    @Test
    void partyTypesFollowCreateJoinLeaveAndDisband() throws Exception {
        CraftServer server = BqServer.start(folder, false, "Alice", "Bob", "Carol");
        try {
            // Registers objectives before any party exists, so each later list shows by its
            // missing entries which objectives have completed.
            TestServer.run(server, "bq objective Alice add demo>made", "bq objective Alice add demo>lead",
                    "bq objective Alice add demo>in_party", "bq objective Alice add demo>gone", "bq objective Bob add demo>joined",
                    "bq objective Bob add demo>left", "bq objective Carol add demo>gone");
            // The leader check runs before the create, and the party check after it; both must
            // read false, so a one-member party does not count as a party.
            String out = TestServer.run(server, "bq condition Alice demo>bq_leader", "Alice: /enohud party create public",
                    "tick 25", "bq condition Alice demo>bq_party", "bq objective Alice list");
            assertTrue(out.contains("bq_leader for Alice: false") && out.contains("bq_party for Alice: false"), out);
            assertTrue(out.contains("Objectives of Alice: [demo>in_party, demo>gone]"), "made and lead done: " + out);
            // Bob joining completes Alice's in_party and Bob's joined, leaving only gone and left.
            out = TestServer.run(server, "Bob: /enohud party join Alice", "tick 25", "bq condition Alice demo>bq_party",
                    "bq condition Alice demo>with_bob", "bq condition Bob demo>bq_leader", "bq objective Alice list",
                    "bq objective Bob list", "bq action Bob demo>party_hi", "bq action Alice demo>party_tag", "bq tag Bob list");
            assertTrue(out.contains("bq_party for Alice: true") && out.contains("with_bob for Alice: true")
                    && out.contains("bq_leader for Bob: false"), out);
            assertTrue(out.contains("Objectives of Alice: [demo>gone]") && out.contains("Objectives of Bob: [demo>left]"), out);
            assertTrue(out.contains("(to Alice) Hello party") && out.contains("Tags of Bob: [demo.talked]"), out);
            // In_party is added to Bob again so this step can show that the finish action, the
            // leave and the disband clear every objective left on Alice and Bob.
            out = TestServer.run(server, "bq objective Bob add demo>in_party", "bq action Alice demo>party_finish",
                    "Bob: /enohud party leave", "bq objective Bob list", "bq action Alice demo>party_disband",
                    "bq objective Alice list", "bq objective Carol list");
            assertTrue(out.contains("Objectives of Bob: []") && out.contains("Objectives of Alice: []"), out);
            // Carol's gone survives the disband because she never joined Alice's party.
            assertTrue(out.contains("Objectives of Carol: [demo>gone]"), "not in Alice's party: " + out);
            out = TestServer.run(server, "Carol: /enohud party create public", "Carol: /enohud party leave", "bq objective Carol list");
            assertTrue(out.contains("Objectives of Carol: []"), "her leave empties the party: " + out);
        } finally {
            // Stopping the server in finally also stops it when an assertion fails.
            server.stop();
        }
    }
}
