/*
 * Checks two party combat rules with players who have loaded the pack. Damage between party
 * members is cancelled while a non-member still deals and takes damage. Experience gained by one
 * member is copied to members in range, or divided in SPLIT mode. exp reads total experience per
 * named player in argument order, and party makes Alice leader with Bob as the only other member.
 */
package sk.dalsalio.partyhud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

class PartyCombatTest {
    @TempDir
    Path folder;

    private static int[] exp(CraftServer server, String... players) {
        return Stream.of(players).mapToInt(name -> server.player(name).getTotalExperience()).toArray();
    }

    private static String party(CraftServer server) {
        return TestServer.run(server, "Alice: /enohud party create", "Alice: /enohud party invite Bob",
                "Bob: /enohud party accept");
    }

    @Test
    void friendlyFireBlockedAndExpDuplicatedInRange() throws Exception {
        CraftServer server = PackReady.start(folder, null, new String[0], "Alice", "Bob", "Carol");
        // Alice and Bob share a party and Carol does not: Bob's hit is cancelled, Carol drops from
        // 20 to 16 and Alice from 20 to 18.
        String out = party(server) + TestServer.run(server, "damage Bob 4 Alice", "damage Carol 4 Alice",
                "damage Alice 2 Carol", "exp Alice 10", "exp Carol 5");
        int[] near = exp(server, "Alice", "Bob", "Carol");
        TestServer.run(server, "move Bob 60 65 0", "exp Alice 10");
        int[] far = exp(server, "Alice", "Bob");
        server.stop();
        assertTrue(out.contains("the damage was cancelled\nCarol has 16.0/20.0 health\nAlice has 18.0/20.0 health"), out);
        // Alice's 10 is copied to Bob, and Carol's 5 stays with her alone.
        assertArrayEquals(new int[] {10, 10, 5}, near, out);
        assertArrayEquals(new int[] {20, 10}, far, out); // Bob is 60 blocks away, past the 48-block range
    }

    @Test
    void splitModeSharesTheOrbAndTheSourceKeepsTheRemainder() throws Exception {
        CraftServer server = PackReady.start(folder, "shared-exp:\n  mode: SPLIT\n", new String[0], "Alice", "Bob");
        String out = party(server) + TestServer.run(server, "exp Alice 11");
        int[] split = exp(server, "Alice", "Bob");
        server.stop();
        // 11 between two members gives 5 each, and the odd point stays with Alice as the source: 6
        // and 5.
        assertArrayEquals(new int[] {6, 5}, split, out);
    }
}
