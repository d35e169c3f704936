/*
 * Checks the invitation popup that opens for invited players who loaded the pack. Alice invites
 * Bob and Carol by command, and twelve ticks later both have the popup as their window title. Bob
 * accepts with a click and Carol declines, and each window then closes.
 */
package sk.dalsalio.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dalsalio.menu.Menus.run;
import static sk.dalsalio.menu.Menus.title;

import org.junit.jupiter.api.Test;

import sk.dalsalio.TestServer;

/** J23: the accept/decline popup (SocialPrompts) for a party invitation, once the invited player loaded the pack. */
class PartyPopupTest extends MenuFixture {
    @Test
    void invitationPopupAcceptsOrDeclines() throws Exception {
        server = TestServer.startWithPackHost(folder, "");
        run(server, "join Alice op", "join Bob", "join Carol");
        TestServer.loadPack(server, "Bob");
        TestServer.loadPack(server, "Carol");
        run(server, "Alice: /enohud party create", "Alice: /enohud party invite Bob", "Alice: /enohud party invite Carol",
                "tick 12");
        assertEquals("Alice invites you to their party ACCEPT DECLINE", title(server, "Bob"));
        assertEquals("Alice invites you to their party ACCEPT DECLINE", title(server, "Carol"));
        // Slot 5 is neither choice, so the popup stays open.
        run(server, "click Bob 5");
        assertEquals("Alice invites you to their party ACCEPT DECLINE", title(server, "Bob"));
        assertTrue(run(server, "click Bob 23").contains("(to Alice) [Party] Bob joined the party."));
        assertEquals("", title(server, "Bob"));
        assertTrue(run(server, "click Carol 28").contains("(to Alice) [Party] Carol declined your invite."));
        assertEquals("", title(server, "Carol"));
        // Declining used up Carol's invite, so the accept command finds none.
        assertTrue(run(server, "Carol: /enohud party accept").contains("(to Carol) [Party] No valid invite."));
    }
}
