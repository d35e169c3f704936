// Stand-in for the MythicCrucible plug-in (io.lumine.mythiccrucible), written from DalsalioHUD's calls (hud/pack/GeneratedPackBridge).
package io.lumine.mythiccrucible;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import io.lumine.mythiccrucible.events.MythicCrucibleGeneratePackEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: generates MythicMobs' {@code generation/resource_pack.zip} from the files under
 * {@code Packs/<pack>/resourcepack/} over those of ModelEngine's {@code resource pack.zip} (when ModelEngine is enabled;
 * it loads first, so its start-up pack is written before this one's), once on enable when
 * {@code config/config-generation.yml} says {@code Generation.GenerateOnStartup} (default true), and on request.
 */
public final class MythicCrucible extends JavaPlugin {
    private PackGenerationManager generator;

    @Override
    public void onEnable() {
        File mythic = getServer().getPluginManager().getPlugin("MythicMobs").getDataFolder();
        generator = new PackGenerationManager(mythic);
        YamlConfiguration generation = YamlConfiguration.loadConfiguration(new File(mythic, "config/config-generation.yml"));
        if (generation.getBoolean("Generation.GenerateOnStartup", true)) {
            Bukkit.getScheduler().runTask(this, () -> generator.generatePack(Bukkit.getConsoleSender()));
        }
    }

    public PackGenerationManager getPackGenerationManager() {
        return generator;
    }

    /** Zips ModelEngine's pack and the packs' resourcepack folders with a pack.mcmeta at the server's resource format, then fires the event. */
    public static final class PackGenerationManager {
        private final File mythic;

        PackGenerationManager(File mythic) {
            this.mythic = mythic;
        }

        public void generatePack(CommandSender sender) {
            Map<String, byte[]> files = new TreeMap<>();
            File[] packs = new File(mythic, "Packs").listFiles(File::isDirectory);
            try {
                Plugin engine = Bukkit.getPluginManager().getPlugin("ModelEngine");
                File models = engine == null || !engine.isEnabled() ? null : new File(engine.getDataFolder(), "resource pack.zip");
                if (models != null && models.isFile()) {
                    try (ZipFile zip = new ZipFile(models)) {
                        for (ZipEntry entry : Collections.list(zip.entries())) {
                            if (!entry.isDirectory()) files.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
                        }
                    }
                }
                for (File pack : packs == null ? new File[0] : packs) {
                    Path root = pack.toPath().resolve("resourcepack");
                    if (!Files.isDirectory(root)) continue;
                    try (Stream<Path> walk = Files.walk(root)) {
                        for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                            files.put(root.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
                        }
                    }
                }
                files.remove("pack.mcmeta");
                File zip = new File(mythic, "generation/resource_pack.zip");
                CraftServer.writePack(zip, "MythicCrucible", files);
                sender.sendMessage("Generated resource pack: " + files.size() + " files");
                Bukkit.getPluginManager().callEvent(new MythicCrucibleGeneratePackEvent(zip));
            } catch (IOException e) {
                sender.sendMessage("Resource pack generation failed: " + e.getMessage());
            }
        }
    }
}
