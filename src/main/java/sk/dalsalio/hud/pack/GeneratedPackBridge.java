/*
 * Watches MythicCrucible and/or ModelEngine pack generation through reflection-registered events.
 * It then imports the generated ZIP on the pack build queue, compiles it against bundled vanilla
 * profiles and feeds the result into the HUD's own pack build, so players get one combined pack.
 * The flow is start, then a generator event, then requestImport (debounced), readAttempt
 * (retried), accept, publish and finally finish, which releases deferred players. Flags are
 * changed on the main thread through sync or scheduler tasks, while worker tasks capture serial so
 * results that arrive after a failure or close are dropped. On failure the previous pack is
 * restored, or at startup the cached ZIP from an earlier run is reused.
 */
package sk.dalsalio.hud.pack;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.lib.gson.Gson;
import sk.dalsalio.lib.gson.JsonObject;

public final class GeneratedPackBridge implements Listener {
    private final DalsalioHUD hud;
    private Plugin crucible, engine;
    private Path source, cache;
    /**
     * Volatile because snapshot() may be read off the main thread; previous and previousHash keep
     * the last good pack for rollback in buildFailed and failure.
     */
    private volatile Map<String, byte[]> active = Map.of();
    private Map<String, byte[]> previous = Map.of();
    private String activeHash = "", previousHash = "";
    /**
     * Players whose pack delivery is deferred, in arrival order; the value is the certified flag
     * passed to requestPack on release.
     */
    private final Map<UUID, Boolean> waiting = new LinkedHashMap<>();
    private volatile boolean canBuild = true, ready = true, closed;
    private boolean startup = true, importing, publishing, dirty, modelBusy, regenerate,
            generatedDuringModels, terminalFailure;
    /**
     * Generation counter: failure and close increment it, and import callbacks compare their
     * captured copy so stale results are ignored.
     */
    private long serial, maxBytes;
    private int maxFiles;
    private BukkitTask timeout, scheduled;

    public GeneratedPackBridge(DalsalioHUD hud) { this.hud = hud; }
    public boolean canBuild() { return canBuild; }
    public boolean ready() { return ready; }
    public Map<String, byte[]> snapshot() { return active; }
    /**
     * Runs inline on the primary thread, otherwise on the next tick; closed is re-checked because
     * close may run between scheduling and execution.
     */
    private void sync(Runnable runnable) {
        if (closed) return;
        if (Bukkit.isPrimaryThread()) runnable.run();
        else Bukkit.getScheduler().runTask(hud, () -> {
            if (!closed) runnable.run();
        });
    }

    public void start() {
        // When disabled, or when neither generator is enabled, ready and canBuild stay true and
        // pack builds proceed without generated content.
        if (!hud.cfg().getBoolean("generated-resource-packs.enabled", true)) return;
        crucible = Bukkit.getPluginManager().getPlugin("MythicCrucible");
        engine = Bukkit.getPluginManager().getPlugin("ModelEngine");
        if (crucible != null && !crucible.isEnabled()) crucible = null;
        if (engine != null && !engine.isEnabled()) engine = null;
        if (crucible == null && engine == null) return;
        cache = hud.getDataFolder().toPath().resolve("generated-resource-packs/current.zip");
        // Limit is in bytes with a 1 MB floor, e.g. the default 256 gives 268,435,456.
        maxBytes = Math.max(1, hud.cfg().getLong("server-resource-packs.max-uncompressed-mb", 256)) * 1024 * 1024;
        maxFiles = Math.max(1, hud.cfg().getInt("server-resource-packs.max-files", 20000));
        // Blocks HUD pack builds and player delivery until the first import succeeds or fails.
        ready = canBuild = false;
        // Armed before hooking, so a generator that never fires still ends startup through
        // failure.
        armTimeout();
        try {
            if (crucible != null) {
                Plugin mythic = Objects.requireNonNull(Bukkit.getPluginManager().getPlugin("MythicMobs"), "MythicMobs");
                source = mythic.getDataFolder().toPath().resolve("generation/resource_pack.zip").toAbsolutePath().normalize();
                hook(crucible, "io.lumine.mythiccrucible.events.MythicCrucibleGeneratePackEvent", event -> {
                    try {
                        Object value = event.getClass().getMethod("getZippedPack").invoke(event);
                        Path path = ((File) value).toPath().toAbsolutePath().normalize();
                        // Only the expected generator output path is accepted; any other path goes
                        // to failure.
                        if (!source.equals(path)) throw new IOException("Unexpected generator output: " + path);
                        // Clearing regenerate lets generateCrucible run again; if ModelEngine is
                        // mid-registration the import waits for modelFinished instead.
                        sync(() -> { regenerate = false; if (modelBusy) generatedDuringModels = true; else requestImport(); });
                    } catch (Exception e) { sync(() -> failure(e)); }
                });
                YamlConfiguration generation = YamlConfiguration.loadConfiguration(mythic.getDataFolder().toPath()
                        .resolve("config/config-generation.yml").toFile());
                // If Crucible will not generate on startup, the existing ZIP is imported straight
                // away.
                if (!generation.getBoolean("Generation.GenerateOnStartup", true)) requestImport();
            } else source = engine.getDataFolder().toPath().resolve("resource pack.zip").toAbsolutePath().normalize();
            if (engine != null) {
                hook(engine, "com.ticxo.modelengine.api.events.ModelRegistrationEvent", event -> {
                    try {
                        String phase = event.getClass().getMethod("getPhase").invoke(event).toString();
                        sync(() -> {
                            if (phase.equals("PRE_IMPORT") || phase.equals("PRE_ASSETS")) modelBusy = true;
                            if (phase.equals("FINISHED")) modelFinished();
                        });
                    } catch (Exception e) { sync(() -> failure(e)); }
                });
                // Besides the event hook, a FINISHED-phase task is queued on ModelEngine's
                // generator, so both paths can call modelFinished.
                Object generator = engine.getClass().getMethod("getModelGenerator").invoke(engine);
                Class<?> phaseClass = Class.forName("com.ticxo.modelengine.api.generator.ModelGenerator$Phase", true,
                        engine.getClass().getClassLoader());
                Object phase = Arrays.stream(phaseClass.getEnumConstants())
                        .filter(value -> value.toString().equals("FINISHED")).findFirst().orElseThrow();
                generator.getClass().getMethod("queueTask", phaseClass, Runnable.class)
                        .invoke(generator, phase, (Runnable) () -> sync(this::modelFinished));
            }
            hud.getLogger().info("Generated resource packs: waiting for " +
                    (crucible != null ? "MythicCrucible" : "ModelEngine") +
                    "; players will receive one combined pack.");
        } catch (Exception e) { failure(e); }
    }

    /**
     * Loads the event class through the owning plugin's class loader and registers it at MONITOR
     * with this listener, so HandlerList.unregisterAll(this) in close removes it.
     */
    private void hook(Plugin plugin, String name, Consumer<Event> listener) throws Exception {
        Class<? extends Event> type = Class.forName(name, true, plugin.getClass().getClassLoader())
                .asSubclass(Event.class);
        Bukkit.getPluginManager().registerEvent(type, this, EventPriority.MONITOR,
                (listener2, event) -> listener.accept(event), hud);
    }

    /**
     * ModelEngine alone: import directly. With Crucible: after startup, or when Crucible generated
     * while models were busy, Crucible is asked to regenerate.
     */
    private void modelFinished() {
        modelBusy = false;
        if (crucible == null) requestImport();
        else if (!startup || generatedDuringModels) { generatedDuringModels = false; generateCrucible(); }
    }

    private void generateCrucible() {
        // Guards against queuing a second generation; cleared by the generate event or by failure.
        if (regenerate) return;
        regenerate = true;
        // Waits 20 ticks, then runs generatePack on the pack build queue with the console as
        // sender.
        Bukkit.getScheduler().runTaskLater(hud, () -> {
            if (closed) return;
            try {
                Object manager = crucible.getClass().getMethod("getPackGenerationManager").invoke(crucible);
                Method method = manager.getClass().getMethod("generatePack", CommandSender.class);
                var console = Bukkit.getConsoleSender();
                hud.packBuildQueue().submit(this + "-generator", null, () -> {
                    try { method.invoke(manager, console); }
                    catch (Exception e) { sync(() -> failure(e)); }
                });
            } catch (Exception e) { failure(e); }
        }, 20L);
    }

    private void armTimeout() {
        if (timeout != null) timeout.cancel();
        // Floor of 20 seconds; the default 120 becomes 2400 ticks.
        long seconds = Math.max(20, hud.cfg().getInt("generated-resource-packs.startup-timeout-seconds", 120));
        timeout = Bukkit.getScheduler().runTaskLater(hud,
                () -> failure(new IOException("Generator did not produce a complete pack before timeout")),
                seconds * 20L);
    }

    private void requestImport() {
        if (closed) return;
        // While an import or publish is in progress the request is only remembered; finish
        // re-issues it.
        if (importing || publishing) { dirty = true; return; }
        // Debounce: a pending read is cancelled and rescheduled, with a floor of 3 ticks, so
        // bursts of events collapse into one read.
        if (scheduled != null) scheduled.cancel();
        scheduled = Bukkit.getScheduler().runTaskLater(hud, () -> readAttempt(0),
                Math.max(3, hud.cfg().getInt("generated-resource-packs.debounce-ticks", 20)));
    }

    private void readAttempt(int attempt) {
        if (closed) return;
        importing = true;
        long expected = serial;
        // submit returns false when the queue is closed, which is treated as a failure.
        if (!hud.packBuildQueue().submit(this, null, () -> {
            try {
                Map<String, byte[]> files = readComplete(source);
                GeneratedPackCompiler compiler = new GeneratedPackCompiler(
                        hud.getResource("pack-profiles/vanilla-resources.txt"),
                        hud.getResource("pack-profiles/vanilla-items.json"));
                Set<String> external = ServerResourcePacks.externalResources(hud.getDataFolder().toPath(),
                        maxBytes, maxFiles);
                GeneratedPackCompiler.Output output = compiler.compile(files, external);
                sync(() -> {
                    // A failure or close since submission changed serial, so this result is
                    // discarded.
                    if (expected != serial) return;
                    importing = false;
                    accept(output);
                });
            } catch (Exception e) {
                sync(() -> {
                    if (expected != serial) return;
                    importing = false;
                    // Attempts 0 to 9 give ten reads 10 ticks apart, about 4.5 seconds of retries,
                    // before failure is reported.
                    if (attempt < 9) scheduled = Bukkit.getScheduler().runTaskLater(hud,
                            () -> readAttempt(attempt + 1), 10L);
                    else failure(e);
                });
            }
        })) { importing = false; failure(new IOException("Pack build queue is closed")); }
    }

    private Map<String, byte[]> readComplete(Path path) throws IOException {
        long size = Files.size(path);
        // 22 bytes is the smallest possible ZIP (empty end-of-central-directory record)
        if (size > maxBytes || size < 22) throw new IOException("Invalid generated ZIP size: " + size);
        // The timestamp and size taken before reading are compared afterwards to detect a
        // generator still writing.
        FileTime modified = Files.getLastModifiedTime(path);
        int entries;
        try (ZipFile zip = new ZipFile(path.toFile())) {
            // Counts file entries from the central directory so the parsed map can be checked
            // against it.
            entries = (int) zip.stream().filter(entry -> !entry.isDirectory()).count();
        }
        byte[] zip = Files.readAllBytes(path);
        if (zip.length != size || Files.size(path) != size || !modified.equals(Files.getLastModifiedTime(path)))
            throw new IOException("Generator is still writing ZIP");
        Map<String, byte[]> files = GeneratedPackCompiler.readZip(zip, maxBytes, maxFiles);
        // A parsed file count that differs from the directory count means the archive is
        // incomplete.
        if (files.size() != entries) throw new IOException("Incomplete generated ZIP directory");
        return files;
    }

    private void accept(GeneratedPackCompiler.Output output) {
        // Clearing terminalFailure lets defer hold players again instead of rejecting them.
        terminalFailure = false;
        if (timeout != null) { timeout.cancel(); timeout = null; }
        // Same hash: at startup publish still runs so the first build happens; later, waiting
        // players are just released.
        if (output.hash().equals(activeHash)) {
            hud.getLogger().info("Generated resource pack unchanged; no rebuild or player download.");
            if (startup) publish(false); else finish(false);
            return;
        }
        previous = active;
        previousHash = activeHash;
        active = output.files();
        activeHash = output.hash();
        report(output, "validated", null);
        // Resources are pushed to players only for changes after startup.
        publish(!startup);
    }

    /**
     * ready false makes defer hold joining players while canBuild lets the HUD build, which reads
     * snapshot(); the callback then commits the cache ZIP.
     */
    private void publish(boolean sendResources) {
        publishing = true;
        ready = false;
        canBuild = true;
        hud.packs().requestBuildWithCallback(() -> {
            // buildFailed or failure clear publishing, which cancels the commit.
            if (closed || !publishing) return;
            Map<String, byte[]> files = active;
            String hash = activeHash;
            hud.packBuildQueue().submit(this + "-commit", null, () -> {
                try {
                    // The cache is written only after a successful build, making it the startup
                    // fallback.
                    GeneratedPackCompiler.writeZip(cache, files);
                    sync(() -> {
                        hud.getLogger().info("Generated resource pack integrated: " + files.size() +
                                " files, SHA-256 " + hash + ".");
                        finish(sendResources && hud.cfg().getBoolean("generated-resource-packs.send-on-change", true));
                    });
                } catch (Exception e) { sync(() -> failure(e)); }
            });
        }, true);
    }

    /**
     * Called when the HUD build fails: restores the previous pack and releases waiting players
     * without sending resources.
     */
    public void buildFailed() {
        sync(() -> {
            if (!publishing) return;
            active = previous;
            activeHash = previousHash;
            publishing = false;
            finish(false);
        });
    }

    private void failure(Exception e) {
        if (closed) return;
        // Bumping serial makes in-flight import callbacks drop their results.
        serial++;
        importing = regenerate = false;
        if (scheduled != null) scheduled.cancel();
        if (timeout != null) { timeout.cancel(); timeout = null; }
        hud.getLogger().log(Level.SEVERE, "Generated resource pack import failed; retaining last successful pack", e);
        report(null, "failed", e.getMessage());
        // After startup the current pack is kept, reverted to previous if a publish was in
        // progress.
        if (!startup) {
            if (publishing) { active = previous; activeHash = previousHash; }
            finish(false);
            return;
        }
        // At startup the cached ZIP from an earlier successful run is tried on the build queue.
        hud.packBuildQueue().submit(this + "-fallback", null, () -> {
            Map<String, byte[]> fallback = Map.of();
            try { if (Files.isRegularFile(cache)) fallback = readComplete(cache); }
            catch (Exception ex) { hud.getLogger().warning("Last successful generated pack unavailable: " + ex.getMessage()); }
            final var files = fallback;
            sync(() -> {
                if (files.isEmpty()) {
                    canBuild = ready = true;
                    startup = false;
                    publishing = false;
                    for (UUID id : new ArrayList<>(waiting.keySet())) {
                        Player player = Bukkit.getPlayer(id);
                        if (player != null) hud.packLoadGuard().fail(player,
                                "Server resource pack preparation failed. Please reconnect later.");
                    }
                    waiting.clear();
                    // Deferred players are failed, then readiness is withdrawn and terminalFailure
                    // makes defer reject later joins.
                    canBuild = ready = false;
                    terminalFailure = true;
                } else {
                    active = files;
                    // The hash is recomputed from the cached files, and publish(false) builds
                    // without pushing to players.
                    activeHash = GeneratedPackCompiler.hash(files);
                    publish(false);
                }
            });
        });
    }

    /**
     * Returns true when delivery is held or rejected, false when ready; the wait message is sent
     * once per player.
     */
    public boolean defer(Player player, boolean certified) {
        if (terminalFailure) {
            hud.packLoadGuard().fail(player, "Server resource pack preparation failed. Please reconnect later.");
            return true;
        }
        if (ready) return false;
        if (!waiting.containsKey(player.getUniqueId())) player.sendMessage(ChatColor.YELLOW +
                "Please wait: preparing the server's combined resource pack.");
        // OR-merge: once any call passes certified true, the player stays certified.
        waiting.merge(player.getUniqueId(), certified, Boolean::logicalOr);
        return true;
    }

    private void finish(boolean initialPush) {
        publishing = false;
        ready = canBuild = true;
        startup = false;
        // putIfAbsent keeps an existing certified true for players already waiting.
        if (initialPush) for (Player player : Bukkit.getOnlinePlayers()) waiting.putIfAbsent(player.getUniqueId(), false);
        // Copied and cleared before iterating, so requestPack calls that defer again land in a
        // fresh map.
        var pending = new LinkedHashMap<>(waiting);
        waiting.clear();
        pending.forEach((id, certified) -> {
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.isOnline()) hud.avatars().requestPack(player, certified);
        });
        // An import requested during import or publish runs now.
        if (dirty) { dirty = false; requestImport(); }
    }

    private void report(GeneratedPackCompiler.Output output, String status, String error) {
        JsonObject report = new JsonObject();
        report.addProperty("status", status);
        // The source path is made relative to the parent of the plugin's data folder, or empty
        // when no source was chosen.
        report.addProperty("source", source == null ? "" :
                hud.getDataFolder().getParentFile().toPath().toAbsolutePath().relativize(source).toString());
        if (output != null) {
            report.addProperty("sha256", output.hash());
            report.addProperty("inputFiles", output.sourceFiles());
            report.addProperty("outputFiles", output.files().size());
            report.addProperty("convertedItemTypes", output.convertedItems());
            report.add("removed", new Gson().toJsonTree(output.removed()));
        }
        if (error != null) report.addProperty("error", error);
        try {
            Files.createDirectories(cache.getParent());
            // report.json is written next to the cached ZIP; a write error is only logged.
            Files.write(cache.getParent().resolve("report.json"), GeneratedPackCompiler.encode(report));
        } catch (IOException e) { hud.getLogger().warning("Cannot write generated pack report: " + e.getMessage()); }
    }

    public void close() {
        closed = true;
        // Incrementing serial makes callbacks still on the build queue discard their results.
        serial++;
        HandlerList.unregisterAll(this);
        if (timeout != null) timeout.cancel();
        if (scheduled != null) scheduled.cancel();
        waiting.clear();
    }
}
