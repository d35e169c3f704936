// Stand-in for the ModelEngine API (com.ticxo.modelengine.api), written from DalsalioHUD's calls (hud/pack/GeneratedPackBridge).
package com.ticxo.modelengine.api.generator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.ticxo.modelengine.api.events.ModelRegistrationEvent;

import org.bukkit.Bukkit;

/** Generates "resource pack.zip" (the pack of the blueprints; the stand-in has none) phase by phase. */
public final class ModelGenerator {
    public enum Phase { PRE_IMPORT, PRE_ASSETS, FINISHED }

    private final Map<Phase, List<Runnable>> tasks = new EnumMap<>(Phase.class);

    /** Runs the task when the generation reaches the phase. */
    public void queueTask(Phase phase, Runnable task) {
        tasks.computeIfAbsent(phase, key -> new ArrayList<>()).add(task);
    }

    public void generate(File dataFolder) throws IOException {
        for (Phase phase : Phase.values()) {
            if (phase == Phase.FINISHED) write(new File(dataFolder, "resource pack.zip"));
            Bukkit.getPluginManager().callEvent(new ModelRegistrationEvent(phase));
            List<Runnable> queued = tasks.remove(phase);
            if (queued != null) queued.forEach(Runnable::run);
        }
    }

    private static void write(File zip) throws IOException {
        zip.getParentFile().mkdirs();
        try (OutputStream file = Files.newOutputStream(zip.toPath()); ZipOutputStream out = new ZipOutputStream(file)) {
            out.putNextEntry(new ZipEntry("pack.mcmeta"));
            out.write("{\"pack\":{\"pack_format\":7,\"description\":\"ModelEngine\"}}".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }
}
