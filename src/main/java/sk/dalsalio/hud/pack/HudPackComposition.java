package sk.dalsalio.hud.pack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import sk.dalsalio.common.pack.BetonQuestPack;
import sk.dalsalio.hud.DalsalioHUD;

/**
 * What the HUD pack is composed of besides the HUD's own build: the BetonQuest quest-icon pack. The snapshot's key
 * changes whenever that input does, so a pack built for another composition is rebuilt.
 */
public class HudPackComposition {
    /**
     * key is "hud" followed by the quest pack's key, so any change to the quest input changes it.
     */
    public record Snapshot(String key, BetonQuestPack.Snapshot quests) { }

    private final DalsalioHUD plugin;
    /**
     * Starts empty so snapshot() is never null; volatile so a snapshot replaced here is seen by
     * threads reading it.
     */
    private volatile Snapshot snapshot = new Snapshot("hud", BetonQuestPack.empty());

    public HudPackComposition(DalsalioHUD plugin) {
        this.plugin = plugin;
    }

    /** First composition at start-up; an unreadable quest pack is left out. */
    public void start() {
        try {
            this.snapshot = compose();
        } catch (IOException | RuntimeException exception) {
            this.plugin.getLogger().log(Level.WARNING, "BetonQuest quest-icon pack left out of the HUD pack", exception);
            // At start-up a failure falls back to an empty quest pack, unlike refresh, which keeps
            // the last good one.
            this.snapshot = new Snapshot("hud", BetonQuestPack.empty());
        }
        if (this.snapshot.quests().present()) {
            this.plugin.getLogger().info("HUD pack includes the BetonQuest quest-icon pack ("
                    + this.snapshot.quests().entries().size() + " files).");
        }
    }

    /** Re-reads the inputs before a build; an unreadable quest pack keeps the last good composition. */
    public void refresh() {
        try {
            this.snapshot = compose();
        } catch (IOException | RuntimeException exception) {
            this.plugin.getLogger().log(Level.WARNING,
                    "Cannot read the BetonQuest quest-icon pack; keeping the previous HUD pack composition", exception);
        }
    }

    private Snapshot compose() throws IOException {
        BetonQuestPack.Snapshot quests = BetonQuestPack.load(this.plugin);
        return new Snapshot("hud" + quests.key(), quests);
    }

    public Snapshot snapshot() {
        return this.snapshot;
    }

    /**
     * Checks the quest pack against the copied HUD pack before the build: it may not replace a file of the HUD's pack
     * folder with other content.
     */
    public void apply(Path packDirectory, Snapshot snapshot) throws IOException {
        // Only quest paths that already exist as regular files in the pack folder are read; absent
        // paths stay out of the map.
        Map<String, byte[]> copied = new HashMap<>();
        for (String path : snapshot.quests().entries().keySet()) {
            Path existing = packDirectory.resolve(path);
            if (Files.isRegularFile(existing)) copied.put(path, Files.readAllBytes(existing));
        }
        BetonQuestPack.merge(copied, snapshot.quests());
    }
}
