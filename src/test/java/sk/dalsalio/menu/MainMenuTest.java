/*
 * Tests the /enohud main menu for one op. The menu is drawn into the window title rather than into
 * item slots. The tests cover page forward and back, Back and Close, a page that redraws when a
 * setting changes, and the chat input prompt that can be cancelled in two words or times out.
 */
package sk.dalsalio.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dalsalio.menu.Menus.run;
import static sk.dalsalio.menu.Menus.title;

import org.junit.jupiter.api.Test;

import sk.dalsalio.TestServer;

/** J16: the /enohud main menu, paging, Back/Close, live pages and the chat input prompt. */
class MainMenuTest extends MenuFixture {
    @Test
    void rootIsDrawnInTheTitleAndPagesGoForwardBackAndClose() {
        server = TestServer.start(folder);
        run(server, "join Alice op", "Alice: /enohud");
        // The root has no QUESTS entry here, and the first 54 window slots hold no items because
        // the menu lives in the title.
        assertTrue(title(server, "Alice").contains("TRADING CUSTOMIZATION ADMIN"), title(server, "Alice"));
        assertFalse(title(server, "Alice").contains("QUESTS"), title(server, "Alice"));
        assertTrue(server.client("Alice").windowItems().stream().limit(54).allMatch(item -> item.isEmpty()));
        run(server, "click Alice 72", "click Alice 37", "click Alice 37", "click Alice 28");
        assertTitle("FRAME STYLE 1/2 Follow.. SELECTED");
        // Slot 85 goes to the next page and 84 back. Slot 82 goes back a level to APPEARANCE, and
        // 87 closes the window, which leaves the title empty.
        run(server, "click Alice 85");
        assertEquals("FRAME STYLE 2/2 Astral Back .. Close", title(server, "Alice"));
        run(server, "click Alice 84");
        assertTitle("FRAME STYLE 1/2");
        run(server, "click Alice 82");
        assertTitle("APPEARANCE");
        run(server, "click Alice 87");
        assertEquals("", title(server, "Alice"));
    }

    @Test
    void livePageFollowsChangesAndChatInputCancelsOrTimesOut() {
        server = TestServer.start(folder);
        run(server, "join Alice op", "Alice: /enohud", "click Alice 72", "click Alice 37", "click Alice 10");
        assertTitle("MAP DISPLAY Show map ON Coordin.. ON");
        // The open page redraws within 20 ticks after the setting changes by command, without
        // being reopened.
        run(server, "Alice: /enohud map disable", "tick 20");
        assertTitle("MAP DISPLAY Show map OFF Back");

        // The chat input prompt closes the window, so the title is empty while input is awaited.
        run(server, "Alice: /enohud", "click Alice 77", "click Alice 28", "click Alice 28");
        assertEquals("", title(server, "Alice"));
        run(server, "Alice: cancel");
        assertTitle("ADMIN PLAYERS");
        // Typing "zrušiť" cancels the prompt the same way "cancel" does.
        run(server, "click Alice 28", "Alice: zrušiť");
        assertTitle("ADMIN PLAYERS");
        run(server, "click Alice 28");
        // With no answer, 2400 ticks end the prompt and reopen ADMIN PLAYERS. After that, chat
        // goes out as normal chat again.
        String out = run(server, "tick 2400");
        assertTrue(out.contains("Input timed out."), out);
        assertTitle("ADMIN PLAYERS");
        assertTrue(run(server, "Alice: hello").contains("<Alice> hello"));
    }
}
