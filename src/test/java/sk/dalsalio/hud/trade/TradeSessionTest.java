/*
 * Runs player trades end to end on a test server: the request and answer in chat, offers placed in
 * the trade window, the lock and confirm, and the committed result checked by counting
 * inventories. Trades are recorded in JSON-lines journal files under trades/journal. One test
 * fills the journal normally. Another seeds an open entry that blocks Alice until an admin
 * resolves it, then trades money through Vault.
 */
package sk.dalsalio.hud.trade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;
import sk.dalsalio.partyhud.PackReady;

class TradeSessionTest {
    @TempDir
    Path folder;

    /** The player clicks the last [ACCEPT] or [DECLINE] button of a trade request in the chat. */
    private static String answer(CraftServer server, String player, String button) {
        List<String> buttons = server.client(player).chatCommands();
        return player + ": " + buttons.stream().filter(c -> c.startsWith("/enohud trade " + button)).reduce((a, b) -> b)
                .orElseThrow();
    }

    /**
     * Sums the amounts of the given type in the main storage slots, skipping null slots, so stacks
     * split across slots are counted together.
     */
    private static int count(CraftServer server, String player, Material type) {
        return Stream.of(server.player(player).getInventory().getStorageContents())
                .filter(s -> s != null && s.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void offersLockConfirmAndCommitWithJournal() throws Exception {
        // The unknown name gives "Player not found", which leaves no request for Bob to answer.
        CraftServer server = PackReady.start(folder, null, new String[0], "Alice", "Bob");
        String out = TestServer.run(server, "give Alice emerald 5", "give Bob bread 10",
                "Alice: /enohud trade Nobody", "Alice: /enohud trade Bob");
        out += TestServer.run(server, answer(server, "Bob", "accept"),
                // Alice offers her stack, Bob one bread twice, then takes one back off his offer
                "click Alice 81", "click Bob 81 right", "click Bob 81 right", "click Bob 9 right",
                "click Alice 45", "click Bob 45", "wait 2.2", "click Alice 45", "click Bob 45");
        // Counts are read before the stop. The end result is Alice 1 bread, Bob all 5 emeralds,
        // and Bob 10 − 1 = 9 bread.
        int[] counts = {count(server, "Alice", Material.BREAD), count(server, "Bob", Material.EMERALD),
                count(server, "Bob", Material.BREAD)};
        server.stop();
        assertTrue(out.contains("[Trade] Player not found."), out);
        assertTrue(out.contains("(to Alice) [Trade] Trade completed with items."), out);
        assertArrayEquals(new int[] {1, 5, 9}, counts, out);
        // The journal holds one file for this trade, and it has both the PREPARED and the COMPLETE
        // stage.
        try (Stream<Path> files = Files.list(folder.resolve("plugins/DalsalioHUD/trades/journal"))) {
            String journal = Files.readString(files.findFirst().orElseThrow());
            assertTrue(journal.contains("\"PREPARED\"") && journal.contains("\"COMPLETE\""), journal);
        }
    }

    @Test
    void requestsAnswersAndCancelRules() throws Exception {
        // The steps build on one another. A decline followed by an immediate retry hits the
        // request cooldown, and the 1.1 second waits get past it. Bob's request reaches Alice as a
        // prompt window, and its title is kept for a later check.
        CraftServer server = PackReady.start(folder, null, new String[0], "Alice", "Bob", "Carol");
        String out = TestServer.run(server, "Alice: /enohud trade Bob");
        out += TestServer.run(server, answer(server, "Bob", "decline"), "Alice: /enohud trade Bob", "wait 1.1",
                "Bob: /enohud trade Alice", "tick 20");
        String prompt = server.client("Alice").windowTitle();
        // Alice accepts on the prompt; Bob closes the trade window
        out += TestServer.run(server, "click Alice 23", "tick", "close Bob", "wait 1.1", "Carol: /enohud trade Alice");
        out += TestServer.run(server, answer(server, "Alice", "accept"), "Alice: /enohud trade cancel", "wait 1.1",
                "Carol: /enohud trade Alice");
        // Moving Carol to x 30 puts her too far from Alice, which gives the 10.0 block message.
        // She then moves back to x 1 and asks Bob instead.
        out += TestServer.run(server, answer(server, "Alice", "accept"), "move Carol 30 65 0", "tick 6", "wait 1.1",
                "move Carol 1 65 0", "Carol: /enohud trade Bob");
        out += TestServer.run(server, answer(server, "Bob", "accept"));
        // Carol quitting during an open trade with Bob tells Bob the window closed.
        String quit = TestServer.run(server, "quit Carol");
        server.stop();
        assertTrue(quit.contains("(to Bob) [Trade] Trade window closed."), quit);
        assertTrue(prompt.contains("Bob") && prompt.contains("ACCEPT"), prompt);
        for (String line : List.of("(to Alice) [Trade] Trade request declined.",
                "(to Alice) [Trade] Please wait before sending another trade request.",
                "(to Alice) [Trade] Trade window closed.", "(to Carol) [Trade] Trade cancelled.",
                "(to Alice) [Trade] Move closer to the other player (10.0 blocks).")) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
    }

    @Test
    void moneyThroughVaultAfterTheAdminResolvesAnOpenJournal() throws Exception {
        // Alice's UUID is built the way offline-mode servers build it, from "OfflinePlayer:" plus
        // the name, so the seeded journal's left side is the Alice who joins. The file has a
        // header line and only a PREPARED stage, so it counts as unresolved.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)), id = UUID.randomUUID();
        Path journal = Files.createDirectories(folder.resolve("plugins/DalsalioHUD/trades/journal"));
        Files.writeString(journal.resolve(id + ".jsonl"), "{\"id\":\"" + id + "\",\"left\":\"" + alice + "\",\"right\":\""
                + UUID.randomUUID() + "\"}\n{\"stage\":\"PREPARED\"}\n");
        CraftServer server = PackReady.start(folder, null, new String[] {"Vault"}, "Alice", "Bob");
        // Alice's first request is refused until the review. "resolve nope" is tried before the
        // real id is resolved.
        String out = TestServer.run(server, "eco give Alice 100", "give Bob bread 3", "Alice: /enohud trade Bob",
                "enohud trade review", "enohud trade resolve nope", "enohud trade resolve " + id, "Alice: /enohud trade Bob");
        // The 500 offer is more than the 100 Alice holds, so it is refused. Slot 36 opens a chat
        // input where she types 25.5. Bob gives one bread, and the trade commits to 100 − 25.5 =
        // 74.50 for Alice and 25.50 for Bob.
        out += TestServer.run(server, answer(server, "Bob", "accept"), "Alice: /enohud trade money 500",
                "click Alice 36", "tick", "Alice: 25.5", "tick", "click Bob 81 right", "click Alice 45", "click Bob 45", "wait 2.2",
                "click Alice 45", "click Bob 45", "eco show Alice", "eco show Bob");
        server.stop();
        for (String line : List.of("(to Alice) [Trade] An earlier exchange needs an administrator's review.",
                "Unresolved exchanges: [" + id + "]", "Trade marked resolved.", "[Trade] You do not have enough money.",
                "(to Bob) [Trade] Trade completed with items and money.", "Alice has 74.50", "Bob has 25.50")) {
            assertTrue(out.contains(line), line + "\n" + out);
        }
        // Resolving appends RESOLVED to the seeded journal file.
        assertTrue(Files.readString(journal.resolve(id + ".jsonl")).contains("RESOLVED"));
    }
}
