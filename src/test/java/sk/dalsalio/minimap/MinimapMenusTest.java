/*
 * Clicks through the minimap menus opened by /enohud map. Results are checked in the player and
 * marker tables of the SQLite database, in the item names and lore printed by the show command,
 * and in chat. The first test changes settings, then saves and loads preset 1. The second checks
 * that following the HUD theme survives a restart. The third creates a marker with the wizard,
 * then hides it, makes it private, hides its category and removes it.
 */
package sk.dalsalio.minimap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sk.dalsalio.menu.Menus.run;

import java.util.List;

import org.junit.jupiter.api.Test;

import sk.dalsalio.TestServer;
import sk.dalsalio.menu.MenuFixture;

/**
 * J36: the minimap menus `/enohud map` opens (main, display, layout, appearance, radar, behaviour, presets, marker hub,
 * my markers, categories, remove) and the marker wizard.
 */
class MinimapMenusTest extends MenuFixture {
    /**
     * color_profile and frame_style are read as stored numbers, and the last two columns as 0 or
     * 1.
     */
    private static final String SETTINGS = "select position, size, shape, color_profile, frame_style, radar_aggressive_enabled,"
            + " coordinates_enabled from player";

    @Test
    void settingsPagesChangeTheStoredMapAndPresetsLoadThem() throws Exception {
        server = TestServer.start(folder);
        // Clicking the same slot twice disables the minimap and enables it again.
        String out = run(server, "join Alice op", "Alice: /enohud map", "click Alice 10", "click Alice 10");
        assertTrue(out.contains("Minimap disabled.") && out.contains("Minimap enabled."), out);
        // display > layout: small, square, left; appearance: vivid, Corsair; radar: hostile off; behaviour: coordinates off
        run(server, "click Alice 12", "click Alice 10", "click Alice 10", "click Alice 15", "click Alice 16", "click Alice 31",
                "click Alice 12", "click Alice 12", "click Alice 21", "click Alice 31", "click Alice 14", "click Alice 20",
                "click Alice 31", "click Alice 16", "click Alice 11");
        // The show output must name the coordinates item with OFF after the change.
        assertTrue(server.console("show Alice").contains("\"Coordinates XYZ: OFF\""));
        // The row reads: left, small, square, profile 2, frame 2, with aggressive radar and
        // coordinates both 0.
        assertEquals(List.of("LEFT|SMALL|SQUARE|2|2|0|0"), MapServer.query(folder, SETTINGS));

        // The "11 right" line sends a right click. Preset 1 is saved while the size is small, and
        // the later clicks set the size to large.
        out = run(server, "click Alice 31", "click Alice 22", "click Alice 11 right", "click Alice 35", "click Alice 12",
                "click Alice 10", "click Alice 12");
        assertTrue(out.contains("Preset 1 saved."), out);
        assertEquals(List.of("LEFT|LARGE|SQUARE|2|2|0|0"), MapServer.query(folder, SETTINGS));
        // Loading preset 1 brings back the small size stored with it.
        out = run(server, "click Alice 31", "click Alice 22", "click Alice 11");
        assertTrue(out.contains("Preset 1 loaded."), out);
        assertEquals(List.of("LEFT|SMALL|SQUARE|2|2|0|0"), MapServer.query(folder, SETTINGS));
    }

    @Test
    void followingTheHudThemeOutlastsARestart() throws Exception {
        server = TestServer.start(folder);
        run(server, "join Alice op", "Alice: /enohud map", "click Alice 12", "click Alice 12", "click Alice 21", "click Alice 25");
        server.stop();
        server = TestServer.start(folder);
        // After the restart the same clicks reopen the page, and its Follow HUD theme item must
        // still be marked Selected.
        run(server, "join Alice op", "Alice: /enohud map", "click Alice 12", "click Alice 12");
        assertTrue(server.console("show Alice").contains("\"Follow HUD theme\" lore=[Selected]"));
    }

    @Test
    void wizardCreatesAMarkerThatTheMarkerPagesHidePublishAndRemove() throws Exception {
        server = TestServer.start(folder);
        // marker hub > add: category HOME, the first icon, public, next
        run(server, "join Alice op", "Alice: /enohud map", "click Alice 16", "click Alice 10", "click Alice 11", "click Alice 10",
                "click Alice 12", "click Alice 32");
        // The name prompt rejects the '|' and accepts Camp. After the click on slot 12, the
        // position prompt rejects two numbers and accepts x y z.
        String out = run(server, "Alice: Bad|Name", "Alice: Camp", "click Alice 12", "Alice: 1 2", "Alice: 100 64 -20");
        assertTrue(out.contains("Use 1-32 letters, numbers, spaces, _ . or -."), out);
        assertTrue(out.contains("Use x y z [world]."), out);
        // The last wizard click creates the marker, stored with category HOME and public_marker 1.
        out = run(server, "click Alice 32");
        assertTrue(out.contains("Marker 'Camp' created."), out);
        assertEquals(List.of("Camp|HOME|1"), MapServer.query(folder, "select name, category, public_marker from marker"));

        // my markers: hide, then shift-click to make it private
        run(server, "click Alice 12", "click Alice 0", "click Alice 0 shift");
        // The item name shows HIDDEN, and the shift-click turned Public to NO, matching the stored
        // 0.
        assertTrue(server.console("show Alice").contains("\"Camp [HIDDEN]\" lore=[Icon: home, Category: HOME, Public: NO"));
        assertEquals(List.of("Camp|HOME|0"), MapServer.query(folder, "select name, category, public_marker from marker"));
        // categories: hide HOME
        run(server, "click Alice 49", "click Alice 16", "click Alice 14", "click Alice 20");
        assertTrue(server.console("show Alice").contains("\"HOME\" lore=[Click to show this category]"));
        // remove
        run(server, "click Alice 49", "click Alice 16", "click Alice 16", "click Alice 0");
        assertEquals(List.of(), MapServer.query(folder, "select name from marker"));
    }
}
