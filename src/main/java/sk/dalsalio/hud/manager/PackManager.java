/*
 * Builds the HUD resource pack and caches the result by build generation and composition key. Each
 * build request increments generation and schedules a debounced startBuild on the main thread.
 * startBuild hands one job at a time to PackBuildQueue, and requests made while a job runs set
 * pending, which collapses them into a single rerun. The job calls template(), which under the
 * plugin's state lock builds the raw pack, adapts it for the native client and stores it.
 * forPlayer serves that cache and derives per-client-profile variants from the raw pack on demand.
 * After a failed build, forPlayer keeps returning the older template for the same composition key.
 */
package sk.dalsalio.hud.manager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.compat.ClientRenderProfile;
import sk.dalsalio.hud.pack.BuildablePack;
import sk.dalsalio.hud.pack.GeneratedPackBridge;
import sk.dalsalio.hud.pack.HudPackComposition;
import sk.dalsalio.hud.pack.PackRegistry;
import sk.dalsalio.hud.pack.PreparedPack;
import sk.dalsalio.hud.pack.VanillaBarPack;
import sk.dalsalio.hud.util.GitHubUploader;
import sk.dalsalio.hud.util.PackHostingSetup;

public class PackManager {

    /**
     * A cached pack together with the generation value and composition key it was built for.
     * template() reuses it only while both still match.
     */
    private record Template(long generation, String profile, PreparedPack pack) {
    }

    private final DalsalioHUD plugin;
    /**
     * Swapped in only after a build has fully populated its own registry, so readers keep the
     * previous registry until then.
     */
    private final AtomicReference<PackRegistry> registry = new AtomicReference<>(new PackRegistry());
    private final Object buildLock = new Object();
    /**
     * building marks a job in flight. pending records that another build was requested meanwhile.
     * Both are changed only under buildLock.
     */
    private volatile boolean building = false;
    private volatile boolean pending = false;
    private volatile boolean closed = false;
    private BukkitTask scheduled;
    /**
     * Guarded by its own monitor. The entries run once after the next successful build and are
     * discarded on failure or close.
     */
    private final List<Runnable> completionCallbacks = new ArrayList<>();

    private final AtomicLong generation = new AtomicLong();
    /**
     * Read without a lock by isReady and forPlayer. rawTemplate is touched only under the state
     * lock and holds the pack before client adaptation, which is what per-profile variants are
     * derived from.
     */
    private volatile Template template;
    private PreparedPack rawTemplate;
    /**
     * Per-profile caches keyed by profile key. clientFailures keeps each profile's failure message
     * so that profile is not retried until template() rebuilds and clears both maps.
     */
    private final Map<String, Template> clientTemplates = new ConcurrentHashMap<>();
    private final Map<String, String> clientFailures = new HashMap<>();
    /**
     * The generation whose build failed, or -1 for none. When it equals the current generation,
     * the last good template stands in for the missing one.
     */
    private volatile long failedGeneration = -1;
    private final GeneratedPackBridge generated;

    public PackManager(DalsalioHUD plugin) {
        this.plugin = plugin;
        this.generated = new GeneratedPackBridge(plugin);
    }

    public GeneratedPackBridge generated() {
        return generated;
    }

    /**
     * The pack counts as ready only when all of these hold: generated resources are ready, a
     * template exists, the manager is open, the template matches the current composition key, and
     * the template is either current or the current generation failed. Example: the template is at
     * generation 3, a request bumps the counter to 4 and that build fails, so failedGeneration
     * becomes 4 and the generation-3 pack counts as ready again.
     */
    public boolean isReady() {
        Template current = template;
        return generated.ready()
                && current != null
                && !closed
                && current.profile().equals(plugin.packComposition().snapshot().key())
                && (current.generation() == generation.get()
                || failedGeneration == generation.get());
    }

    public String activeProfile() {
        Template current = template;
        return current == null ? "unavailable" : current.pack().profile();
    }

    /**
     * Profiles whose resources match the native profile report the main template. Any other
     * profile reports "unavailable" until forPlayer has prepared its variant.
     */
    public String activeProfile(ClientRenderProfile profile) {
        if (profile.sameResources(ClientRenderProfile.nativeProfile())) return activeProfile();
        Template current = clientTemplates.get(profile.key());
        return current == null ? "unavailable" : current.pack().profile();
    }

    /**
     * Returns the cached pack when both generation and key match, and otherwise rebuilds
     * everything. The state lock makes the build job and player requests wait for one build
     * instead of running two.
     */
    public PreparedPack template(HudPackComposition.Snapshot snapshot) throws IOException {
        synchronized (plugin.stateLock()) {
            if (closed) throw new IOException("Pack manager is closed");
            if (!generated.canBuild())
                throw new IOException("Waiting for generated server resources");
            long current = generation.get();
            if (template != null
                    && template.generation() == current
                    && template.profile().equals(snapshot.key()))
                return template.pack();

            // The build fills a fresh registry that is published only after success. An exception
            // before that leaves the previous registry, template and client caches untouched.
            PackRegistry loaded = new PackRegistry();
            long started = System.nanoTime();
            BuildablePack builder = new BuildablePack(
                    plugin, loaded, snapshot);
            builder.buildRaw();
            long operationsFinished = System.nanoTime();
            PreparedPack raw = PreparedPack.read(builder.getPackDirectory().toPath());
            ClientRenderProfile nativeProfile = ClientRenderProfile.nativeProfile();
            // The raw pack is adapted to the native client in its own built-pack-clients folder,
            // then the quest pack is added and server packs are merged. The size limit is
            // converted from MB to bytes, so the default 256 becomes 256*1024*1024 = 268,435,456.
            // Both limits are clamped to at least 1.
            PreparedPack prepared = raw
                    .forClient(
                            plugin.getDataFolder()
                                    .toPath()
                                    .resolve("built-pack-clients")
                                    .resolve(nativeProfile.key()),
                            nativeProfile)
                    .withQuestPack(snapshot.quests())
                    .withServerPacks(
                            plugin.getDataFolder().toPath(),
                            snapshot.key(),
                            VanillaBarPack.defaults(plugin, false),
                            plugin.cfg().getBoolean("server-resource-packs.enabled", true),
                            Math.max(
                                            1,
                                            plugin
                                                    .cfg()
                                                    .getLong("server-resource-packs.max-uncompressed-mb", 256))
                                    * 1024
                                    * 1024,
                            Math.max(
                                    1, plugin.cfg().getInt("server-resource-packs.max-files", 20_000)),
                            generated.snapshot());
            // The "assets" time covers buildRaw. The "composition" time covers reading, client
            // adaptation and server-pack merging.
            plugin
                    .getLogger()
                    .info(String.format(
                            Locale.ROOT,
                            "Resource pack prepared in %.2fs (assets %.2fs, composition %.2fs).",
                            (System.nanoTime() - started) / 1_000_000_000.0,
                            (operationsFinished - started) / 1_000_000_000.0,
                            (System.nanoTime() - operationsFinished) / 1_000_000_000.0));
            // vanillaBars may be null, and bar preparation is skipped in that case.
            if (plugin.vanillaBars() != null)
                plugin.vanillaBars().prepareVisible(prepared.visibleBars());
            registry.set(loaded);
            // The template is stamped with the generation read at the start of the build. If a new
            // request bumped the counter during the build, the stored template is already stale
            // and the next call rebuilds.
            template = new Template(current, snapshot.key(), prepared);
            rawTemplate = raw;
            // Client variants derive from the old raw pack, so they are dropped along with their
            // remembered failures and get prepared again on demand.
            clientTemplates.clear();
            clientFailures.clear();
            return prepared;
        }
    }

    /**
     * Reads template without the lock as a fast path. If the current generation failed and no
     * template exists, it throws instead of retrying the costly build on every request. If the
     * current generation failed and the key matches, the stale pack is returned. In every other
     * case template() either returns the cache or rebuilds.
     */
    public PreparedPack forPlayer(HudPackComposition.Snapshot snapshot) throws IOException {
        Template current = template;
        if (current == null && failedGeneration == generation.get())
            throw new IOException(
                    "Resource pack build previously failed. Fix the input reported in pack-merge-report.json and run /enohud hud pack.");
        if (current != null
                && failedGeneration == generation.get()
                && current.profile().equals(snapshot.key())) return current.pack();
        return template(snapshot);
    }

    /**
     * The native pack is resolved first because it sets template and rawTemplate and serves as the
     * base that the adapted pack is shared with. Holding the state lock across both steps keeps a
     * rebuild from replacing rawTemplate midway.
     */
    public PreparedPack forPlayer(HudPackComposition.Snapshot snapshot, ClientRenderProfile profile)
            throws IOException {
        synchronized (plugin.stateLock()) {
            PreparedPack native_ = forPlayer(snapshot);
            if (profile.sameResources(ClientRenderProfile.nativeProfile())) return native_;
            if (!profile.supported())
                throw new IOException("Unsupported client protocol " + profile.protocol());
            Template cached = clientTemplates.get(profile.key());
            if (cached != null) return cached.pack();
            // A remembered failure is rethrown without another attempt until the next template
            // rebuild clears clientFailures.
            if (clientFailures.containsKey(profile.key()))
                throw new IOException(clientFailures.get(profile.key()));
            try {
                PreparedPack adaptedRaw = rawTemplate.forClient(
                        plugin.getDataFolder()
                                .toPath()
                                .resolve("built-pack-clients")
                                .resolve(profile.key()),
                        profile);
                // The server-pack key gets the profile key appended, so each client variant's
                // merged output is kept apart from the native one.
                PreparedPack adapted = adaptedRaw
                        .withQuestPack(snapshot.quests())
                        .withServerPacks(
                                plugin.getDataFolder().toPath(),
                                snapshot.key() + "-" + profile.key(),
                                VanillaBarPack.defaults(plugin, false, profile),
                                plugin.cfg().getBoolean("server-resource-packs.enabled", true),
                                Math.max(
                                                1,
                                                plugin
                                                        .cfg()
                                                        .getLong("server-resource-packs.max-uncompressed-mb", 256))
                                        * 1024
                                        * 1024,
                                Math.max(
                                        1, plugin.cfg().getInt("server-resource-packs.max-files", 20_000)),
                                generated.snapshot())
                        .shareWith(native_);
                if (plugin.vanillaBars() != null)
                    plugin.vanillaBars().prepareVisible(adapted.visibleBars(), profile);
                // The variant is tagged with the generation of the native template it was derived
                // from.
                clientTemplates.put(
                        profile.key(),
                        new Template(template.generation(), snapshot.key(), adapted));
                plugin
                        .getLogger()
                        .info("Prepared shared client pack for Minecraft "
                                + profile.minecraft()
                                + " ("
                                + profile.key()
                                + ").");
                return adapted;
            } catch (IOException exception) {
                clientFailures.put(profile.key(), exception.getMessage());
                throw exception;
            }
        }
    }

    /**
     * The default debounce is 40 ticks. Each new request cancels the pending task, so a burst of
     * requests ends in one build.
     */
    public void requestBuild() {
        scheduleBuild(plugin.cfg().getInt("pack-build.debounce-ticks", 40));
    }

    public void requestBuildImmediate() {
        scheduleBuild(0);
    }

    /**
     * When the manager is closed or hosting cannot build, the callback is dropped and never runs.
     */
    public void requestBuildWithCallback(Runnable callback, boolean immediate) {
        if (closed || !PackHostingSetup.canBuild()) return;
        if (callback != null)
            synchronized (completionCallbacks) {
                completionCallbacks.add(callback);
            }
        if (immediate) requestBuildImmediate();
        else requestBuild();
    }

    /**
     * Work is moved to the main thread, where the composition is refreshed before scheduling. The
     * generation rises on every request, including debounced ones, which makes any earlier
     * template stale.
     */
    private void scheduleBuild(int delayTicks) {
        if (!PackHostingSetup.canBuild()) return;
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> scheduleBuild(delayTicks));
            return;
        }
        plugin.packComposition().refresh();
        synchronized (buildLock) {
            if (closed) return;
            generation.incrementAndGet();
            if (scheduled != null) scheduled.cancel();
            // A negative configured delay is clamped to 0.
            scheduled = Bukkit.getScheduler().runTaskLater(plugin, this::startBuild, Math.max(0, delayTicks));
        }
    }

    /**
     * Runs on the main thread from the scheduler. While generated resources are not ready it
     * checks again every 20 ticks. If a job is already running it only sets pending.
     */
    private void startBuild() {
        synchronized (buildLock) {
            if (closed) return;
            if (!generated.canBuild()) {
                scheduled = Bukkit.getScheduler().runTaskLater(plugin, this::startBuild, 20L);
                return;
            }
            if (building) {
                pending = true;
                return;
            }
            building = true;
        }
        // Runs inside the build queue, possibly off the main thread. It holds the state lock for
        // the whole build, export and callback hand-off.
        Runnable task = () -> {
            try {
                synchronized (plugin.stateLock()) {
                    if (closed) return;
                    PreparedPack currentTemplate = template(plugin.packComposition().snapshot());
                    // Checked again because close() sets closed under buildLock, not the state
                    // lock, so it can flip during the build.
                    if (closed) return;
                    if (plugin.singlePack() != null) plugin.singlePack().prepare(currentTemplate);
                    try {
                        plugin.avatars().prepareStaticPacks(currentTemplate);
                    } catch (Exception exception) {
                        throw new IOException("Cannot export static shared HUD packs", exception);
                    }
                    // The zip path is resolved against the parent of the data folder, with
                    // {version} replaced by the plugin's declared version. A blank or missing
                    // setting falls back to DalsalioHUD/DalsalioHUD-pack-{version}.zip.
                    if (plugin.cfg().getBoolean("copy-resource-pack.enabled", true)) {
                        String version = plugin.getDescription().getVersion();
                        String zipPath = plugin.cfg().getString("copy-resource-pack.zip-path");
                        if (zipPath == null || zipPath.isBlank())
                            zipPath = "DalsalioHUD/DalsalioHUD-pack-" + version + ".zip";
                        zipPath = zipPath.replace("{version}", version);
                        File zipFile = new File(plugin.getDataFolder().getParentFile(), zipPath);
                        try {
                            Files.createDirectories(zipFile.getParentFile().toPath());
                            currentTemplate.write(zipFile.toPath(), Map.of());
                            // A failed upload is only logged, and the local zip is kept.
                            if (!GitHubUploader.uploadIfEnabled(plugin, zipFile)) {
                                plugin
                                        .getLogger()
                                        .warning("Resource pack GitHub upload failed; keeping local zip only.");
                            }
                        } catch (IOException e) {
                            // Wrapped as unchecked so the outer catch still marks the build
                            // failed.
                            throw new UncheckedIOException("Failed to zip resource pack", e);
                        }
                    }
                    // Reached only when every preceding step succeeded.
                    runCallbacks();
                }
            } catch (RuntimeException | IOException e) {
                // Marks the current generation failed so that isReady and forPlayer fall back to
                // the previous template. Waiting callbacks are discarded, and the generated bridge
                // is notified.
                failedGeneration = generation.get();
                synchronized (completionCallbacks) {
                    completionCallbacks.clear();
                }
                if (!closed) plugin.getLogger().log(Level.SEVERE, "Resource pack build failed", e);
                generated.buildFailed();
            } finally {
                // If a request arrived during the build, a follow-up is scheduled with no delay.
                // scheduleBuild then bumps the generation again and moves to the main thread.
                synchronized (buildLock) {
                    building = false;
                    if (pending && !closed && plugin.isEnabled()) {
                        pending = false;
                        scheduleBuild(0);
                    }
                }
            }
        };
        // If the queue rejects the job, building is reset so later requests are not blocked.
        if (!plugin.packBuildQueue().submit(this, null, task))
            synchronized (buildLock) {
                building = false;
            }
    }

    public PackRegistry registry() {
        return registry.get();
    }

    /**
     * First the generated bridge is closed. Next the flags are set under buildLock, which stops
     * new scheduling and cancels the timer. Then callbacks are dropped, and finally the empty
     * block below waits for a running job.
     */
    public void close() {
        generated.close();
        synchronized (buildLock) {
            closed = true;
            pending = false;
            if (scheduled != null) scheduled.cancel();
        }
        synchronized (completionCallbacks) {
            completionCallbacks.clear();
        }
        synchronized (plugin.stateLock()) {
            // Waits until any thread holding the state lock has left it.
        }
    }

    /**
     * This is called by the build job while it holds the state lock. The callbacks are copied and
     * cleared under their monitor, so ones added later wait for the next build. They run on the
     * main thread, and one failing callback does not stop the rest.
     */
    private void runCallbacks() {
        if (closed || !plugin.isEnabled()) return;
        ArrayList<Runnable> snapshot;
        synchronized (completionCallbacks) {
            if (completionCallbacks.isEmpty()) return;
            snapshot = new ArrayList<>(completionCallbacks);
            completionCallbacks.clear();
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (closed) return;
            for (Runnable callback : snapshot) {
                try {
                    callback.run();
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Resource pack completion callback failed", e);
                }
            }
        });
    }
}
