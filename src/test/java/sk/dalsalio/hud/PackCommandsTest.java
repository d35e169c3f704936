/*
 * Checks the pack build and the pack commands. Tests seed packs where the build reads them: zips
 * in server-resource-packs, a BetonQuest icon zip, a ModelEngine blueprint and a MythicMobs pack
 * folder. The build runs after start, so tests poll for its output, the data folder's
 * DalsalioHUD-pack-1.0.0.zip or pack-merge-report.json, with wait commands, then open the zip to
 * find the merged entries. The last test drives layout, packurl and packcheck through chat and
 * reads data.yml to see what was stored and cleared.
 */
package sk.dalsalio.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dalsalio.TestServer;

/** J5 `hud pack` (server-resource-packs merge, per-client, generated and BetonQuest packs), J6 packcheck, J7 layout, J9 packurl. */
class PackCommandsTest {
    @TempDir
    Path folder;

    private Path data() {
        return folder.resolve("plugins/DalsalioHUD");
    }

    /**
     * Writes a two-entry pack: pack.mcmeta with the given JSON and one asset holding an empty JSON
     * object. Closing the stream in try-with-resources finishes the zip, so the file is complete
     * before the server reads it.
     */
    private static void zip(Path file, String mcmeta, String asset) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            out.putNextEntry(new ZipEntry("pack.mcmeta"));
            out.write(mcmeta.getBytes());
            out.putNextEntry(new ZipEntry(asset));
            out.write("{}".getBytes());
        }
    }

    /** A blank 16×16 PNG, its folders created. */
    private static void png(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
    }

    /** The pack's copy in the data folder, once the build has written it. */
    private Path awaitPackCopy(CraftServer server) {
        Path copy = data().resolve("DalsalioHUD-pack-1.0.0.zip");
        for (int second = 0; second < 60 && !Files.exists(copy); second++) server.console("wait 1");
        return copy;
    }

    /**
     * Polls up to 150 one-second waits until the report holds the wanted status, matched with the
     * JSON's quotes and spacing; after the limit it returns whatever the file holds, and
     * readString throws if the file never appeared.
     */
    private String awaitReport(CraftServer server, String status) throws IOException {
        Path report = data().resolve("pack-merge-report.json");
        for (int second = 0; second < 150; second++) {
            if (Files.exists(report) && Files.readString(report).contains("\"status\": \"" + status + "\"")) break;
            server.console("wait 1");
        }
        return Files.readString(report);
    }

    @Test
    void packCommandMergesServerPacksAndReportsARejectedOne() throws Exception {
        Files.createDirectories(data().resolve("server-resource-packs"));
        // A pack declaring formats 7 to 88 through min_format and max_format is expected to merge:
        // the report names it and its asset reaches the built pack.
        zip(data().resolve("server-resource-packs/mine.zip"),
                "{\"pack\":{\"min_format\":7,\"max_format\":88,\"description\":\"mine\"}}",
                "assets/myserver/models/item/gem.json");
        Files.writeString(data().resolve("config.yml"), TestServer.localPackHost());
        CraftServer server = TestServer.start(folder, "ViaVersion");
        try {
            assertTrue(awaitReport(server, "success").contains("\"name\": \"mine.zip\""));
            // Waits up to 30 seconds for the pack copy before opening it.
            for (int second = 0; second < 30 && !Files.exists(data().resolve("DalsalioHUD-pack-1.0.0.zip")); second++)
                server.console("wait 1");
            try (ZipFile copy = new ZipFile(data().resolve("DalsalioHUD-pack-1.0.0.zip").toFile())) {
                assertNotNull(copy.getEntry("assets/myserver/models/item/gem.json"));
            }
            server.console("join Bob protocol=756");
            TestServer.awaitPack(server, "Bob");
            // A protocol 756 client gets its own build in a folder named for pack format 7.0.
            assertTrue(Files.isDirectory(data().resolve("built-pack-clients/7.0")), "per-client pack of a 1.17.1 client");

            // Added after the first build, so only the rebuild below sees it; its filter section
            // is what the report must reject.
            zip(data().resolve("server-resource-packs/zz-filtered.zip"),
                    "{\"pack\":{\"pack_format\":88,\"description\":\"f\"},\"filter\":{\"block\":[]}}", "assets/x/a.json");
            server.console("join Alice");
            // A player without operator rights is refused, while the console may queue the
            // rebuild.
            assertTrue(server.console("Alice: /enohud hud pack").contains("No permission."));
            assertTrue(server.console("enohud hud pack").contains("HUD pack rebuild queued."));
            // The rebuild is reported as failed, naming the file and the reason.
            assertTrue(awaitReport(server, "failed").contains("zz-filtered.zip: resource filters need manual reconciliation"));
        } finally {
            server.stop();
        }
    }

    @Test
    void generatedModelsAndTheBetonQuestIconPackBuildIntoThePack() throws Exception {
        // A blueprint image in ModelEngine's folder is what the golem model is generated from.
        png(folder.resolve("plugins/ModelEngine/blueprints/golem.png"));
        Path icons = folder.resolve("plugins/BetonQuest/resource-pack/Dalsalio-BetonQuest.zip");
        Files.createDirectories(icons.getParent());
        zip(icons, "{\"pack\":{\"min_format\":88,\"max_format\":88,\"description\":\"icons\"}}",
                "assets/quests/models/icon.json");
        Files.createDirectories(data());
        Files.writeString(data().resolve("config.yml"), TestServer.localPackHost());
        CraftServer server = TestServer.start(folder, "ModelEngine", "BetonQuest");
        try {
            // run returns the commands' output; the spawned entity must list the golem model.
            assertTrue(TestServer.run(server, "spawn zombie name=Golem", "meg model Golem golem").contains("models: [golem]"));
            try (ZipFile pack = new ZipFile(awaitPackCopy(server).toFile())) {
                String item = new String(pack.getInputStream(pack.getEntry("assets/minecraft/items/leather_horse_armor.json"))
                        .readAllBytes()); // the override converted, the vanilla dye tint kept in the fallback and the entry
                // Splitting with limit -1 keeps trailing empty parts, so the number of pieces
                // minus one is the number of tint objects, which must be 2.
                assertEquals(2, item.split("\\{\"default\":-6265536,\"type\":\"minecraft:dye\"}", -1).length - 1, item);
                assertNotNull(pack.getEntry("assets/modelengine/models/golem/body.json"));
                assertNotNull(pack.getEntry("assets/modelengine/textures/entity/golem/golem.png"));
                assertNotNull(pack.getEntry("assets/quests/models/icon.json"), "BetonQuest icon pack");
            }
            // The generated packs' report counts one converted item type.
            assertTrue(Files.readString(data().resolve("generated-resource-packs/report.json"))
                    .contains("\"convertedItemTypes\":1"));
        } finally {
            server.stop();
        }
    }

    @Test
    void mythicCrucibleGeneratesItsPackAtStartAndItsItemModelOnAVanillaParentJoinsThePack() throws Exception {
        png(folder.resolve("plugins/ModelEngine/blueprints/golem.png"));
        Path assets = folder.resolve("plugins/MythicMobs/Packs/gems/resourcepack/assets/gems");
        Files.createDirectories(assets.resolve("items"));
        Files.createDirectories(assets.resolve("models/item"));
        // An item definition whose model has the vanilla item/generated parent; the checks below
        // expect the model and its texture in the built pack.
        Files.writeString(assets.resolve("items/ruby.json"), "{\"model\":{\"type\":\"minecraft:model\",\"model\":\"gems:item/ruby\"}}");
        Files.writeString(assets.resolve("models/item/ruby.json"),
                "{\"parent\":\"item/generated\",\"textures\":{\"layer0\":\"gems:item/ruby\"}}");
        png(assets.resolve("textures/item/ruby.png"));
        Files.createDirectories(data());
        Files.writeString(data().resolve("config.yml"), TestServer.localPackHost());
        // All three plugins are loaded so Crucible generates its pack at start, and ModelEngine's
        // output is expected inside it.
        CraftServer server = TestServer.start(folder, "MythicMobs", "MythicCrucible", "ModelEngine");
        try {
            try (ZipFile pack = new ZipFile(awaitPackCopy(server).toFile())) {
                assertNotNull(pack.getEntry("assets/gems/models/item/ruby.json"));
                assertNotNull(pack.getEntry("assets/gems/textures/item/ruby.png"));
                assertNotNull(pack.getEntry("assets/modelengine/models/golem/body.json"), "ModelEngine's pack within Crucible's");
            }
        } finally {
            server.stop();
        }
    }

    @Test
    void layoutPackUrlAndPackcheckCommands() throws Exception {
        Files.createDirectories(data());
        // The allow-player-url line is indented two spaces to join the block that localPackHost
        // ends with; the packurl set and show checks depend on it.
        Files.writeString(data().resolve("config.yml"), TestServer.localPackHost() + "  allow-player-url: true\n");
        CraftServer server = TestServer.start(folder, "ViaVersion");
        try {
            server.console("join Alice op");
            // An older client joins with Alice so packcheck reports two pack formats with one
            // connection each.
            server.console("join Bob protocol=756");
            String id = "players." + server.offlineId("Alice");
            String check = server.console("Alice: /enohud hud packcheck");
            assertTrue(check.contains("Managed hosting is selected."), check);
            // Clients are grouped by version and pack format: the current client as 26.2 / 88.0
            // and the protocol 756 client as 1.17.1 / 7.0.
            assertTrue(check.contains("26.2 / 88.0: 1 connected") && check.contains("1.17.1 / 7.0: 1 connected"), check);
            assertTrue(server.console("Alice: /enohud hud layout list").contains("enorialshud-livefix-layout"));
            assertTrue(server.console("Alice: /enohud hud layout nosuch").contains("Unknown layout: nosuch"));
            // With no argument the command opens a menu titled HUD layout; clicking slot 2 picks
            // the layout named in the reply.
            server.console("Alice: /enohud hud layout");
            assertEquals("HUD layout", server.client("Alice").windowTitle());
            assertTrue(server.console("click Alice 2").contains("HUD layout set to enorialshud-livefix-layout."));
            YamlConfiguration stored = YamlConfiguration.loadConfiguration(data().resolve("data.yml").toFile());
            assertEquals("enorialshud-livefix-layout", stored.getString(id + ".layout"));
            assertTrue(server.console("Alice: /enohud hud layout reset").contains("HUD layout reset to default."));

            assertTrue(server.console("Alice: /enohud hud packurl set http://127.0.0.1:9/p.zip")
                    .contains("Pack URL set to: http://127.0.0.1:9/p.zip"));
            assertTrue(server.console("Alice: /enohud hud packurl show").contains("Pack URL: http://127.0.0.1:9/p.zip"));
            // Rejoining makes the plugin send a pack again, this time from the player's own URL.
            TestServer.run(server, "quit Alice", "join Alice op");
            TestServer.awaitPack(server, "Alice");
            assertEquals("http://127.0.0.1:9/p.zip", server.client("Alice").resourcePack().b(), "the player's own URL is sent");
            assertTrue(server.console("Alice: /enohud hud packurl reset").contains("Pack URL reset to server default."));
            TestServer.run(server, "quit Alice", "join Alice op");
            TestServer.awaitPack(server, "Alice");
            // After reset the URL is the server's, with the generated path.
            assertTrue(server.client("Alice").resourcePack().b().contains("/generated/"), "the server's URL after reset");
            stored = YamlConfiguration.loadConfiguration(data().resolve("data.yml").toFile());
            // Both per-player keys are removed from data.yml rather than kept empty.
            assertTrue(!stored.isSet(id + ".pack-url") && !stored.isSet(id + ".layout"));
            // The console has no pack URL of its own, so show is refused there.
            assertTrue(server.console("enohud hud packurl show").contains("Only players."));
        } finally {
            server.stop();
        }
    }
}
