/*
 * Sets minimap choices through the HUD menu, reached from the Customization slot 72, and checks
 * each page's title. It then stops the server and starts a fresh one on the same folder to see
 * which choices came back. The second server gets nothing but the folder, so it sees only what the
 * first one stored. The last steps switch the zoom to Near and then load preset 1, saved in the
 * first run, which sets it back to Far.
 */
package sk.dalsalio.menu;

import static sk.dalsalio.menu.Menus.run;

import org.junit.jupiter.api.Test;

import sk.dalsalio.TestServer;

/** J18: the minimap settings menus of HudMenu; the choices outlive a restart (hidden categories last a session) and preset 1 brings back the saved zoom. */
class MinimapSettingsTest extends MenuFixture {
    @Test
    void settingsAreAppliedAndKeptAcrossARestart() {
        server = TestServer.start(folder);
        run(server, "join Alice op", "Alice: /enohud", "click Alice 72", "click Alice 37", "click Alice 10", "click Alice 28");
        assertTitle("MAP DISPLAY Show map OFF Back");
        run(server, "click Alice 82", "click Alice 14", "click Alice 28", "click Alice 32", "click Alice 82");
        assertTitle("MAP LAYOUT Zoom Far Map size Large");
        run(server, "click Alice 82", "click Alice 37", "click Alice 28", "click Alice 85", "click Alice 40",
                "click Alice 82", "click Alice 32", "click Alice 57", "click Alice 82");
        assertTitle("APPEARANCE Frame.. Astral Map.. Soft");
        run(server, "click Alice 82", "click Alice 41", "click Alice 32", "click Alice 82",
                "click Alice 55", "click Alice 32", "click Alice 59", "click Alice 82", "click Alice 28", "click Alice 10");
        assertTitle("CATEGORIES General OFF Home ON");
        run(server, "click Alice 82", "click Alice 82", "click Alice 59", "click Alice 10");
        // The load after the restart depends on this save of preset 1.
        assertTitle("MAP PRESETS Save preset 1");
        server.stop();

        server = TestServer.start(folder);
        run(server, "join Alice op", "Alice: /enohud", "click Alice 72", "click Alice 37", "click Alice 14");
        assertTitle("MAP LAYOUT Zoom Far");
        run(server, "click Alice 82", "click Alice 37");
        assertTitle("APPEARANCE Frame.. Astral Map.. Soft");
        run(server, "click Alice 82", "click Alice 41");
        assertTitle("MOB TRACKING All mobs ON Hostile OFF Neutral ON");
        run(server, "click Alice 82", "click Alice 55");
        assertTitle("MARKER DISPLAY Categor.. Marker.. 150%");
        // Two clicks on the zoom card move it from Far to Near, so it now differs from the saved
        // preset.
        run(server, "click Alice 82", "click Alice 14", "click Alice 28", "click Alice 28", "click Alice 82");
        assertTitle("MAP LAYOUT Zoom Near");
        // The presets page opens from slot 59, and its card at 14 loads preset 1, so the zoom
        // reads Far again.
        run(server, "click Alice 82", "click Alice 59", "click Alice 14", "click Alice 82", "click Alice 14");
        assertTitle("MAP LAYOUT Zoom Far");
    }
}
