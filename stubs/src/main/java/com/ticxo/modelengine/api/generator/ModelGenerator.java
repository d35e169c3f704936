// Stand-in for the ModelEngine API (com.ticxo.modelengine.api), written from DalsalioHUD's calls (hud/pack/GeneratedPackBridge).
package com.ticxo.modelengine.api.generator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.ticxo.modelengine.api.events.ModelRegistrationEvent;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;

/**
 * Generates "resource pack.zip" phase by phase from the blueprints: each {@code blueprints/<name>.png} is the texture
 * of a one-bone model {@code modelengine:<name>/body}, shown by leather horse armor with custom model data 1, 2, … (in
 * name order) through a legacy item-model override beside the usual item model (parent {@code item/generated}). The
 * pack declares the server's resource format (26.2: 88).
 */
public final class ModelGenerator {
    public enum Phase { PRE_IMPORT, PRE_ASSETS, FINISHED }

    private final Map<Phase, List<Runnable>> tasks = new EnumMap<>(Phase.class);

    /** Runs the task when the generation reaches the phase. */
    public void queueTask(Phase phase, Runnable task) {
        tasks.computeIfAbsent(phase, key -> new ArrayList<>()).add(task);
    }

    public void generate(File dataFolder) throws IOException {
        for (Phase phase : Phase.values()) {
            if (phase == Phase.FINISHED) write(new File(dataFolder, "blueprints"), new File(dataFolder, "resource pack.zip"));
            Bukkit.getPluginManager().callEvent(new ModelRegistrationEvent(phase));
            List<Runnable> queued = tasks.remove(phase);
            if (queued != null) queued.forEach(Runnable::run);
        }
    }

    private static void write(File blueprints, File zip) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        StringBuilder overrides = new StringBuilder();
        File[] textures = blueprints.listFiles((folder, name) -> name.matches("[a-z0-9_]+\\.png"));
        int data = 0;
        for (File texture : textures == null ? new File[0] : Arrays.stream(textures).sorted().toArray(File[]::new)) {
            String name = texture.getName().replace(".png", "");
            files.put("assets/modelengine/textures/entity/" + name + "/" + name + ".png", Files.readAllBytes(texture.toPath()));
            files.put("assets/modelengine/models/" + name + "/body.json", text("{\"textures\":{\"0\":\"modelengine:entity/"
                    + name + "/" + name + "\"},\"elements\":[{\"from\":[0,0,0],\"to\":[16,16,16],\"faces\":{\"north\":"
                    + "{\"uv\":[0,0,16,16],\"texture\":\"#0\"}}}]}"));
            overrides.append(overrides.length() == 0 ? "" : ",").append("{\"predicate\":{\"custom_model_data\":")
                    .append(++data).append("},\"model\":\"modelengine:").append(name).append("/body\"}");
        }
        if (overrides.length() > 0) {
            files.put("assets/minecraft/models/item/leather_horse_armor.json", text("{\"parent\":\"item/generated\","
                    + "\"textures\":{\"layer0\":\"item/leather_horse_armor\"},\"overrides\":[" + overrides + "]}"));
        }
        CraftServer.writePack(zip, "ModelEngine", files);
    }

    private static byte[] text(String json) {
        return json.getBytes(StandardCharsets.UTF_8);
    }
}
