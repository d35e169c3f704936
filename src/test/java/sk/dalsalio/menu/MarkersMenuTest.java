/*
 * Drives the markers menus as Alice would: /enohud markers opens them, clicks land on raw slots
 * that Menus maps to card positions, and each step is checked through the window title or the chat
 * output. Menus.run adds two ticks after every click and chat line, so each assertion sees the
 * menu after its action has run. The first test walks the create wizard, then edits and deletes
 * the new marker. The second dies and respawns to get a death marker, then deletes it.
 */
package sk.dalsalio.menu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dalsalio.menu.Menus.run;

import org.junit.jupiter.api.Test;

import sk.dalsalio.TestServer;

/** J19: the markers menus, the create wizard, my markers, per-marker edits and the death marker. */
class MarkersMenuTest extends MenuFixture {
    @Test
    void wizardCreatesAMarkerThatCanBeEditedAndDeleted() {
        server = TestServer.start(folder);
        // Two clicks from the markers root reach the name prompt, so the next chat line is read as
        // the marker's name.
        run(server, "join Alice op", "Alice: /enohud markers", "click Alice 37", "click Alice 28");
        // The '|' breaks the name rule, so the wizard replies with the rule and keeps the prompt
        // open.
        assertTrue(run(server, "Alice: Bad|Name").contains("Use 1 to 32 letters"));
        run(server, "Alice: Home Base", "click Alice 32", "click Alice 14", "click Alice 82", "click Alice 55",
                "click Alice 10", "click Alice 14", "click Alice 82", "click Alice 14", "click Alice 37", "click Alice 55",
                "click Alice 82", "click Alice 41", "click Alice 37", "click Alice 82", "click Alice 57");
        // The position prompt wants exactly X and Z, so three numbers are rejected and the next
        // chat line is asked for again.
        assertTrue(run(server, "Alice: 10 20 30").contains("Separate X and Z with a space."));
        run(server, "Alice: 120 -40");
        assertTitle("MARKER DETAILS Category Home Public.. ON Distance 1024.. Lifetime 60 min");
        run(server, "click Alice 82", "click Alice 59");
        assertTitle("MY MARKERS Home Base Back");

        run(server, "click Alice 40", "click Alice 10");
        assertTitle("HOME BASE Show.. OFF");
        // Keeps the chat output of both clicks, which must hold the confirmation and must not
        // contain the word TextComponent.
        String icon = run(server, "click Alice 37", "click Alice 37");
        assertTrue(icon.contains("Alice: Updated icon for 'Home Base'"), icon);
        assertFalse(icon.contains("TextComponent"), icon);
        run(server, "click Alice 82", "click Alice 41", "click Alice 32");
        assertTitle("MARKER DETAILS Category Home Public.. OFF");
        // The chat line after the second card becomes the new name, so the list then shows Camp in
        // place of Home Base.
        run(server, "click Alice 82", "click Alice 14", "Alice: Camp");
        assertTitle("MY MARKERS Camp Back");
        run(server, "click Alice 40", "click Alice 57", "click Alice 37");
        assertTitle("MY MARKERS Nothing here yet");
    }

    @Test
    void deathMarkerIsListedAndDeleted() throws Exception {
        server = TestServer.startWithPackHost(folder, "");
        run(server, "join Alice op");
        TestServer.loadPack(server, "Alice");
        // A damage of 100 kills Alice, and after she respawns the markers list holds a death
        // location entry.
        run(server, "damage Alice 100", "respawn Alice", "Alice: /enohud markers", "click Alice 41");
        assertTitle("MY MARKERS Death location Back");
        run(server, "click Alice 40", "click Alice 40", "click Alice 37");
        assertTitle("MY MARKERS Nothing here yet");
    }
}
