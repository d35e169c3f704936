/*
 * Resolves player names to skin texture URLs through the public Mojang profile and session APIs,
 * and caches each result under the lower-cased name in an access-ordered map of at most 512
 * entries. Both public readers go through request, which decides whether to start a lookup.
 * Lookups are spaced three seconds apart by the shared nextRequest slot and run on the supplied
 * executor, after a timer delay when the slot is taken. A worker resolves outside the lock, then
 * takes the lock again to store the skin, expiry and any error backoff before completing the
 * entry's future.
 */
package sk.dalsalio.hud.avatar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParseException;
import sk.dalsalio.lib.gson.JsonParser;

public final class NameSkinLookup implements AutoCloseable {
    /**
     * Returns a skin URL or an empty string; any exception it throws, or a failed URL check,
     * counts as a failed lookup and starts the global backoff.
     */
    @FunctionalInterface interface Resolver {
        String resolve(String name) throws IOException;
    }
    private static final int MAX_ENTRIES = 512;
    private static final long REQUEST_INTERVAL = 3_000;
    private static final long ERROR_BACKOFF = 60_000;
    private final Executor executor;
    private final Resolver resolver;
    private final LongSupplier clock;
    private final ScheduledExecutorService timer;
    private final BiConsumer<Runnable, Long> schedule;
    /**
     * The map is in access order, so each get moves an entry to the end and eviction starts from
     * the least recently used name.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Earliest time the next lookup may start; each started lookup moves it on by
     * REQUEST_INTERVAL.
     */
    private long nextRequest;
    /**
     * Until this time no new lookups start and queued ones finish without resolving.
     */
    private long backoffUntil;
    private boolean closed;

    public NameSkinLookup(Executor executor) {
        this(executor, NameSkinLookup::fetch, System::currentTimeMillis);
    }

    NameSkinLookup(Executor executor, Resolver resolver, LongSupplier clock) {
        this(executor, resolver, clock, null);
    }

    NameSkinLookup(Executor executor, Resolver resolver, LongSupplier clock, BiConsumer<Runnable, Long> schedule) {
        this.executor = executor;
        this.resolver = resolver;
        this.clock = clock;
        // The private daemon timer exists only when no schedule is injected, so close has nothing
        // to shut down otherwise.
        this.timer = schedule == null ? Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Dalsalio-name-lookup-queue");
            thread.setDaemon(true);
            return thread;
        }) : null;
        this.schedule = schedule == null ? (task, delay) -> this.timer.schedule(task, delay, TimeUnit.MILLISECONDS) : schedule;
    }

    /**
     * Never blocks: it returns the cached skin, or an empty string for an unknown or invalid name,
     * and starts a lookup only when the rate slot is free right now.
     */
    public synchronized String skin(String name, boolean requireLicensed, int hitTtlMinutes, int missTtlMinutes) {
        Entry entry = request(name, requireLicensed, hitTtlMinutes, missTtlMinutes, false);
        return entry != null ? entry.skin : "";
    }

    /**
     * Unlike skin, this may queue a delayed lookup; the future completes with the skin once the
     * lookup finishes.
     */
    public synchronized CompletableFuture<String> skinAsync(String name, boolean requireLicensed, int hitTtlMinutes, int missTtlMinutes) {
        Entry entry = request(name, requireLicensed, hitTtlMinutes, missTtlMinutes, true);
        return entry == null ? CompletableFuture.completedFuture("") : entry.completion;
    }

    private Entry request(
            String name,
            boolean requireLicensed,
            int hitTtlMinutes,
            int missTtlMinutes,
            boolean prefetch
    ) {
        // A null result means nothing is cached or started; both callers turn it into an empty
        // string.
        if (closed || name == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            return null;
        }
        String key = name.toLowerCase(Locale.ROOT);
        Entry entry = entries.get(key);
        long now = clock.getAsLong();
        // A pending entry is returned as is. With requireLicensed set the expiry is ignored, so a
        // new lookup starts whenever the limits below allow.
        if (entry != null && (entry.pending || !requireLicensed && now < entry.expires)) return entry;
        if (now < backoffUntil || !prefetch && now < nextRequest) return entry;
        // At most 128 lookups may be pending at once.
        if (entries.values().stream().filter(candidate -> candidate.pending).count() >= 128) return entry;
        if (entry == null) {
            // Evicts the least recently used entry that is not pending; if every entry is pending,
            // no lookup starts.
            if (entries.size() >= MAX_ENTRIES) {
                var iterator = entries.entrySet().iterator();
                while (iterator.hasNext()) if (!iterator.next().getValue().pending) {
                    iterator.remove();
                    break;
                }
                if (entries.size() >= MAX_ENTRIES) return null;
            }
            entry = new Entry();
            entries.put(key, entry);
        }
        Entry current = entry;
        current.pending = true;
        current.completion = new CompletableFuture<>();
        // With now 10_000 and nextRequest 11_000, delay is 1_000 and nextRequest becomes 14_000;
        // with nextRequest 4_000, delay is 0 and nextRequest becomes 13_000.
        long delay = Math.max(0, nextRequest - now);
        nextRequest = Math.max(now, nextRequest) + REQUEST_INTERVAL;
        // TTLs are clamped to 1 minute to 7 days for hits and 1 minute to 1 day for misses, and
        // cast to long before multiplying; for example 0 gives 60_000 ms.
        long hitTtl = (long) Math.max(1, Math.min(10_080, hitTtlMinutes)) * 60_000;
        long missTtl = (long) Math.max(1, Math.min(1_440, missTtlMinutes)) * 60_000;
        Runnable published = () -> {
            String skin; boolean failed;
            synchronized (NameSkinLookup.this) {
                // Skips the network call if the cache was closed, the entry was evicted or
                // replaced, or a backoff began after scheduling; the old skin is kept.
                if (closed || entries.get(key) != current || clock.getAsLong() < backoffUntil) {
                    current.pending = false;
                    current.completion.complete(current.skin);
                    return;
                }
                skin = "";
                failed = false;
            }
            // Resolving happens outside the lock, so readers are not held up by the HTTP calls.
            try {
                skin = resolver.resolve(name);
                if (!skin.isEmpty()) validateSkin(skin);
            } catch (Exception error) {
                failed = true;
            }
            synchronized (NameSkinLookup.this) {
                // A result for an evicted entry or a closed cache is dropped, and the future
                // completes empty.
                if (closed || entries.get(key) != current) {
                    current.completion.complete("");
                    return;
                }
                long finished = clock.getAsLong();
                // On failure the previous skin stays cached, but only for the miss TTL.
                if (!failed) current.skin = skin;
                current.expires = finished + (failed || skin.isEmpty() ? missTtl : hitTtl);
                current.pending = false;
                if (failed) {
                    // One failure pauses every lookup for a minute, and nextRequest moves past
                    // that pause.
                    backoffUntil = finished + ERROR_BACKOFF;
                    nextRequest = Math.max(nextRequest, backoffUntil);
                }
                current.completion.complete(current.skin);
            }
        };
        // Runs either at once or from the timer, so an executor rejection is handled here as well
        // as around the scheduling call.
        Runnable submit = () -> {
            try {
                executor.execute(published);
            } catch (RejectedExecutionException error) {
                unavailable(current);
            }
        };
        try {
            if (delay == 0) submit.run();
            else schedule.accept(submit, delay);
        } catch (RejectedExecutionException error) {
            unavailable(current);
        }
        return current;
    }

    /**
     * The entry keeps its old skin and is not retried for a minute.
     */
    private synchronized void unavailable(Entry entry) {
        entry.pending = false;
        entry.expires = clock.getAsLong() + ERROR_BACKOFF;
        entry.completion.complete(entry.skin);
    }

    static String fetch(String name) throws IOException {
        // A 204 or 404 for the name returns an empty string, which request caches as a miss.
        JsonObject profile = getJson(URI.create("https://api.mojang.com/users/profiles/minecraft/" + name));
        if (profile == null) return "";
        String id = string(profile, "id");
        // The returned id must be 32 hex digits and the returned name must match the asked name,
        // ignoring case.
        if (!id.matches("[a-fA-F0-9]{32}") || !name.equalsIgnoreCase(string(profile, "name"))) throw new IOException("Unexpected account identity");
        JsonObject skinProfile = getJson(URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + id));
        return skinProfile == null ? "" : profileSkin(skinProfile, id, name);
    }

    /**
     * Only the first property named textures is read; its base64 value is decoded to JSON whose id
     * and name must match the profile. Parse and type errors become IOException.
     */
    static String profileSkin(JsonObject skinProfile, String id, String name) throws IOException {
        try {
            if (!id.equalsIgnoreCase(string(skinProfile, "id")) || !name.equalsIgnoreCase(string(skinProfile, "name"))) {
                throw new IOException("Unexpected skin profile identity");
            }
            JsonArray properties = skinProfile.getAsJsonArray("properties");
            if (properties == null) return "";
            for (JsonElement value : properties) {
                JsonObject property = value.getAsJsonObject();
                if (!"textures".equals(string(property, "name"))) continue;
                String encoded = string(property, "value");
                // Limits the encoded text before decoding it.
                if (encoded.length() > 65_536) throw new IOException("Texture metadata exceeds limit");
                JsonObject textures = JsonParser.parseString(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!id.equalsIgnoreCase(string(textures, "profileId")) || !name.equalsIgnoreCase(string(textures, "profileName"))) {
                    throw new IOException("Unexpected texture identity");
                }
                JsonObject payload = textures.getAsJsonObject("textures");
                if (payload == null || !payload.has("SKIN")) return "";
                String url = string(payload.getAsJsonObject("SKIN"), "url");
                validateSkin(url);
                return url;
            }
            return "";
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException | JsonParseException error) {
            throw new IOException("Invalid texture metadata", error);
        }
    }

    private static String string(JsonObject object, String name) throws IOException {
        var value = object.get(name);
        // A missing or non-string field throws, so an identity check never passes on absent data.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw new IOException("Missing profile field: " + name);
        return value.getAsString();
    }

    static void validateSkin(String url) throws IOException {
        try {
            URI uri = URI.create(url);
            if (!List.of("http", "https").contains(uri.getScheme()) ||
                    !"textures.minecraft.net".equalsIgnoreCase(uri.getHost()) ||
                    uri.getPath() == null || !uri.getPath().matches("/texture/[a-zA-Z0-9]+") ||
                    uri.getRawUserInfo() != null || uri.getRawQuery() != null ||
                    uri.getRawFragment() != null || uri.getPort() != -1) {
                throw new IOException("Unsupported skin origin");
            }
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid skin URL", error);
        }
    }

    private static JsonObject getJson(URI uri) throws IOException {
        var connection = (HttpURLConnection) uri.toURL().openConnection();
        // A redirect is not followed; its status is not 200, so it fails as an IOException.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(5_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "DalsalioHUD-SkinLookup");
        try {
            int status = connection.getResponseCode();
            if (status == 204 || status == 404) return null;
            if (status != 200) throw new IOException("Profile HTTP status " + status);
            byte[] response;
            try (InputStream input = connection.getInputStream()) {
                // Reading one byte past the 131_072-byte limit shows whether the body is larger.
                response = input.readNBytes(131_073);
            }
            if (response.length > 131_072) throw new IOException("Profile exceeds limit");
            try {
                return JsonParser.parseString(new String(response, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException error) {
                throw new IOException("Invalid profile JSON", error);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Completes every future with an empty string, which has no effect on ones already completed;
     * workers that finish later see closed and complete empty too.
     */
    @Override
    public synchronized void close() {
        closed = true;
        if (timer != null) timer.shutdownNow();
        for (Entry entry : entries.values()) entry.completion.complete("");
        entries.clear();
    }

    /**
     * Mutable state for one name, guarded by the lookup's monitor; the future starts out already
     * completed with an empty string.
     */
    private static final class Entry {
        String skin = "";
        long expires;
        boolean pending;
        CompletableFuture<String> completion = CompletableFuture.completedFuture("");
    }
}
