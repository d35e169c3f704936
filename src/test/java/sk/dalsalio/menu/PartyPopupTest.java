package sk.dalsalio.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dalsalio.menu.Menus.run;
import static sk.dalsalio.menu.Menus.title;

import java.nio.file.Path;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J23: the accept/decline popup (SocialPrompts) for a party invitation, once the invited player loaded the pack. */
class PartyPopupTest {
    @TempDir
    Path folder;
    CraftServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void invitationPopupAcceptsOrDeclines() throws Exception {
        server = Menus.startWithPackHost(folder);
        run(server, "join Alice op", "join Bob", "join Carol");
        Menus.loadPack(server, "Bob");
        Menus.loadPack(server, "Carol");
        run(server, "Alice: /enohud party create", "Alice: /enohud party invite Bob", "Alice: /enohud party invite Carol",
                "tick 12");
        assertEquals("Alice invites you to their party ACCEPT DECLINE", title(server, "Bob"));
        assertEquals("Alice invites you to their party ACCEPT DECLINE", title(server, "Carol"));
        run(server, "click Bob 5");
        assertEquals("Alice invites you to their party ACCEPT DECLINE", title(server, "Bob"));
        assertTrue(run(server, "click Bob 23").contains("(to Alice) [Party] Bob joined the party."));
        assertEquals("", title(server, "Bob"));
        assertTrue(run(server, "click Carol 28").contains("(to Alice) [Party] Carol declined your invite."));
        assertEquals("", title(server, "Carol"));
        assertTrue(run(server, "Carol: /enohud party accept").contains("(to Carol) [Party] No valid invite."));
    }
}
