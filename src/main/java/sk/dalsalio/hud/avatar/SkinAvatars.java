/*
 * Resolves each player's skin into an 8x8 face plus a rendered head, then paints avatar glyphs in
 * HUD components with those faces. watch() keeps a State per player in two maps: own holds the
 * viewer's own avatar and players holds party members. The request key comes from the skin URL or,
 * when config allows, a "name:" lookup. loadForState shares one CompletableFuture per source, runs
 * loads on a two-thread pool, and applies a result on the server thread only while its State is
 * still current. paint() memoizes per viewer in painted, which is cleared whenever a shown face
 * may change.
 */
package sk.dalsalio.hud.avatar;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.compat.LegacySkins;
import sk.dalsalio.hud.pack.PackRegistry;
import sk.dalsalio.partyhud.event.PartyCreateEvent;
import sk.dalsalio.partyhud.event.PartyJoinEvent;

/** Fetches vanilla skins from vetted Mojang texture URLs and caches the decoded faces. */
public final class SkinAvatars implements AutoCloseable, Listener {
    /**
     * Holds 64 colour ints, copied on the way in and out, plus an optional rendered head. Faces
     * without a head come from the fallback image or the stored 8x8 face cache. loadForState
     * reloads those and never marks a state resolved with them.
     */
    public static final class Face {
        private final int[] colors;
        private final SkinHead head;
        private final Map<AvatarFont.Definition, Component> components = new HashMap<>();
        private PackRegistry registry;
        public Face(int[] argb) {
            this(argb, null);
        }
        public Face(int[] argb, SkinHead head) {
            if (argb.length != 64) throw new IllegalArgumentException("Expected 8x8 face");
            colors = argb.clone();
            this.head = head;
        }
        public int[] colors() { return colors.clone(); }
        public SkinHead head() { return head; }

        /**
         * Keeps one component per font definition. The cache is dropped whenever a different
         * PackRegistry instance is passed, so components built for an older pack are not reused.
         */
        Component component(AvatarFont.Definition definition, PackRegistry registry) {
            if (this.registry != registry) {
                components.clear();
                this.registry = registry;
            }
            return components.computeIfAbsent(definition, key -> key.component(colors));
        }
    }
    /**
     * The last paint() result for one viewer, reused only when the message, face and registry are
     * the same instances.
     */
    private record Painted(Component input,Face face,PackRegistry registry,Component output) {}
    /**
     * requestKey is what watch compares to skip redundant work, while source is what was actually
     * loaded; the two differ after a name lookup. resolved becomes true for an empty key or once a
     * face with a head arrives.
     */
    private static final class State {
        final String requestKey;
        String source;
        Face face;
        boolean resolved;
        State(String requestKey, Face face) {
            this.requestKey = requestKey;
            this.source = requestKey;
            this.face = face;
        }
    }
    private final DalsalioHUD hud; private final Face fallback;
    private final Map<UUID,State> players = new HashMap<>();
    private final Map<UUID,State> own = new HashMap<>();
    private final Map<UUID,Painted> painted = new HashMap<>();
    /**
     * Access-ordered map of the last face per player, so a newly watched player starts from it
     * instead of the fallback. loadForState trims it to 256 by evicting the least recently used
     * entry.
     */
    private final LinkedHashMap<UUID,Face> recentFaces = new LinkedHashMap<>(32, .75f, true);
    /**
     * Holds one pending or finished load per source, shared by every player with that skin.
     * Insertion order lets loadForState evict the oldest completed entry once 256 are held.
     */
    private final LinkedHashMap<String,CompletableFuture<Face>> sources = new LinkedHashMap<>();
    /**
     * Two daemon threads with a 128-slot queue. When the queue is full, submission throws
     * RejectedExecutionException, and loadForState drops that request until the next watch.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(2,2,0,TimeUnit.SECONDS,
        new java.util.concurrent.ArrayBlockingQueue<>(128), r -> { Thread t=new Thread(r,"Dalsalio-skin-cache"); t.setDaemon(true); return t; });
    private final NameSkinLookup nameSkins = new NameSkinLookup(workers);
    private volatile boolean closed;
    private boolean registered;

    public SkinAvatars(DalsalioHUD hud) {
        this.hud = hud;
        try (InputStream in = hud.getResource("default/textures/assets/enorialshud/party_steve.png")) {
            if (in == null) throw new IOException("Missing default face");
            BufferedImage image = ImageIO.read(in); int[] out = new int[64];
            for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++)
                out[y * 8 + x] = image.getRGB((2*x+1) * image.getWidth() / 16, (2*y+1) * image.getHeight() / 16) & 0xffffff;
            fallback = new Face(out);
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
    }

    /**
     * Registers the listener on the first call. With settings true, the party entry's resolved
     * flag is cleared, so the following players call (made with settings false) reloads instead of
     * being skipped.
     */
    public void watch(Player player, boolean settings) {
        if (closed) return;
        if (!registered) { Bukkit.getPluginManager().registerEvents(this, hud); registered = true; }
        watch(player, settings, own); if (settings && players.containsKey(player.getUniqueId())) players.get(player.getUniqueId()).resolved = false;
        watch(player, false, players);
    }

    private void watch(Player player, boolean settings, Map<UUID,State> store) {
        if (closed || !active(player, store)) return;
        java.net.URL url = LegacySkins.url(player);
        String requestKey = url == null ? "" : url.toExternalForm();
        // Name lookup is used only when there is no skin URL and it is enabled, and either
        // offline-only is off or the server runs in offline mode.
        boolean byName = requestKey.isEmpty() && hud.cfg().getBoolean("avatars.name-lookup.enabled", false)
            && (!hud.cfg().getBoolean("avatars.name-lookup.offline-only", true) || !Bukkit.getOnlineMode());
        if (byName) requestKey = "name:" + player.getName().toLowerCase(Locale.ROOT);
        java.util.UUID owner = player.getUniqueId();
        State previous = store.get(owner);
        // Skips when the key is unchanged and already resolved, or when it is empty; settings
        // always rebuilds. Each rebuild stores a new State object, and the callbacks compare
        // store.get(owner) != state, so results for a superseded request are discarded.
        if (!settings && previous != null && previous.requestKey.equals(requestKey) && (previous.resolved || requestKey.isEmpty())) return;
        State state = new State(requestKey, previous==null ? recentFaces.getOrDefault(owner, fallback) : previous.face);
        store.put(owner, state); painted.clear();
        // With no URL and no name lookup, the fallback face is final and no load is started.
        if (requestKey.isEmpty()) { state.face = fallback; state.resolved = true; return; }
        // The lookup completes off the main thread, so the result hops to the server thread via
        // runTask before touching the maps. An empty result leaves the current face.
        if (byName) nameSkins.skinAsync(player.getName(), settings, hud.cfg().getInt("avatars.name-lookup.cache-minutes", 1440),
                hud.cfg().getInt("avatars.name-lookup.retry-minutes", 15))
            .thenAccept(skin -> { if (closed || !hud.isEnabled()) return;
                Bukkit.getScheduler().runTask(hud, () -> { if (closed || store.get(owner) != state || !active(player, store)) return;
                    if (skin.isEmpty()) return;
                    loadForState(player, settings, store, owner, state, skin); }); });
        else loadForState(player, settings, store, owner, state, requestKey);
    }

    /**
     * With settings true, a completed entry is discarded and load() skips the disk cache, forcing
     * a fresh download. A completed entry that failed (null) or has no head is also reloaded.
     */
    private void loadForState(Player player, boolean settings, Map<UUID,State> store, UUID owner, State state, String source) {
        state.source = source;
        CompletableFuture<Face> load = sources.get(source);
        if (settings && load != null && load.isDone()) { sources.remove(source); load = null; }
        if (load == null || (load.isDone() && (load.getNow(null)==null || load.getNow(null).head()==null))) {
            // Removes the first completed entry in insertion order. If all 256 are still pending,
            // this request is dropped.
            if (sources.size() >= 256) {
                Iterator<Map.Entry<String,CompletableFuture<Face>>> oldest = sources.entrySet().iterator();
                while (oldest.hasNext()) if (oldest.next().getValue().isDone()) { oldest.remove(); break; }
                if (sources.size() >= 256) return;
            }
            try {
                // Any failure becomes a null result, so the future completes normally and the
                // state keeps its current face.
                load = CompletableFuture.supplyAsync(() -> { try { return load(hud, source, settings); } catch (Exception ex) { hud.getLogger().fine("Skin unavailable; keeping cached/default avatar: " + ex.getClass().getSimpleName()); return null; } }, workers);
                sources.put(source, load);
            } catch (java.util.concurrent.RejectedExecutionException busy) { return; }
        }
        load.thenAccept(face -> { if (face == null || closed || !hud.isEnabled()) return;
            Bukkit.getScheduler().runTask(hud, () -> { if (closed || store.get(owner) != state || !active(player, store)) return;
                // A headless face from the 8x8 cache never replaces one that already has a head.
                if (face.head()==null && state.face.head()!=null) return;
                // resolved stays false for a headless face, so a later watch retries for the full
                // head.
                state.face = face; state.resolved = face.head()!=null; painted.clear(); recentFaces.put(owner, face);
                while (recentFaces.size()>256) recentFaces.remove(recentFaces.keySet().iterator().next());
                // Re-renders the owner and every online player whose party contains the owner.
                for (var other:Bukkit.getOnlinePlayers()) { var party=hud.getPartyService().getPartyOf(other.getUniqueId()).orElse(null);
                    if (other.equals(player) || party!=null && party.getMembers().contains(owner)) hud.renderer().refreshTheme(other); } }); });
    }

    private boolean active(Player player, Map<UUID,State> store) {
        // Party entries also stay active for a non-online player object that the API still
        // resolves as that member.
        return player.isOnline() || store == players && hud.api() != null && hud.api().resolveMember(player.getUniqueId()) == player;
    }

    /** Watches the skins of every resolvable member of the player's party. */
    public void party(Player player) {
        var party = hud.getPartyService().getPartyOf(player.getUniqueId()).orElse(null);
        if (party == null) return;
        for (UUID memberId : party.getMembers()) {
            Player member = hud.api().resolveMember(memberId);
            if (member != null) watch(member, false, players);
        }
    }
    @org.bukkit.event.EventHandler(priority=org.bukkit.event.EventPriority.MONITOR)
    public void created(PartyCreateEvent event){ party(event.getLeader()); }
    @org.bukkit.event.EventHandler(priority=org.bukkit.event.EventPriority.MONITOR)
    public void joined(PartyJoinEvent event){ party(event.getPlayer()); }

    /** The head of a Mojang skin from the skin cache, downloaded into it when missing; DialoguePortraits draws NPCs with it. */
    public static SkinHead head(DalsalioHUD hud, String skin) throws Exception { return load(hud, skin, false).head(); }

    /**
     * Accepts only an http or https URL on textures.minecraft.net, with a path of "/texture/" plus
     * alphanumerics and no user info, query or explicit port. Any other key throws IOException.
     */
    private static Face load(DalsalioHUD hud, String key, boolean settings) throws Exception {
        URI url = URI.create(key);
        if (!List.of("http","https").contains(url.getScheme()) ||
            !"textures.minecraft.net".equalsIgnoreCase(url.getHost()) ||
            !url.getPath().matches("/texture/[a-zA-Z0-9]+") ||
            url.getRawUserInfo()!=null || url.getRawQuery()!=null || url.getPort()!=-1) throw new IOException("Unsupported skin origin");
        // The cache name hashes only the path, so the http and https forms of one texture share a
        // file.
        String hash = java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
            .digest(url.getPath().getBytes(StandardCharsets.UTF_8)));
        Path cache = hud.getDataFolder().toPath().resolve("cache/player-skins-v1/"+hash+".png");
        // A cached PNG that is unreadable or the wrong size falls through to a download.
        if (!settings && Files.isRegularFile(cache)) {
            try { BufferedImage cached = javax.imageio.ImageIO.read(cache.toFile());
                if (cached != null && cached.getWidth()==64 && (cached.getHeight()==32 || cached.getHeight()==64)) return decoded(cached); }
            catch (IOException ignored) {}
        }
        try { return download(hud, url, cache); }
        catch (IOException ex) {
            // If the download fails, an 8x8 image in the face cache yields a headless Face;
            // otherwise the download error propagates.
            Path faces = hud.getDataFolder().toPath().resolve("cache/skin-faces-rgb/"+hash+".png");
            if (Files.isRegularFile(faces)) try { BufferedImage cached = javax.imageio.ImageIO.read(faces.toFile());
                if (cached!=null && cached.getWidth()==8 && cached.getHeight()==8) return new Face(cached.getRGB(0,0,8,8,null,0,8)); }
            catch (IOException ignored) {}
            throw ex;
        }
    }
    private static Face download(DalsalioHUD hud, URI url, Path cache) throws IOException {
        // Always fetches over https with the validated path, does not follow redirects, and times
        // out after 4 s to connect and 5 s to read.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) URI.create("https://textures.minecraft.net"+url.getPath()).toURL().openConnection();
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(4000); connection.setReadTimeout(5000);
        byte[] data; try { if (connection.getResponseCode()!=200) throw new IOException("Skin download failed");
            // Reading one byte past 1 MiB is enough to detect an oversized body without reading
            // all of it.
            try (InputStream in=connection.getInputStream()) { data=in.readNBytes(1024*1024+1); } } finally { connection.disconnect(); }
        if (data.length>1024*1024) throw new IOException("Skin exceeds limit");
        BufferedImage image;
        try (javax.imageio.stream.ImageInputStream in=ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(data))) {
            var readers=ImageIO.getImageReaders(in); if(!readers.hasNext()) throw new IOException("Invalid skin image");
            // Dimensions are checked from the reader before the full image is decoded.
            javax.imageio.ImageReader reader=readers.next(); try{reader.setInput(in); if(reader.getWidth(0)!=64 || reader.getHeight(0)!=32 && reader.getHeight(0)!=64) throw new IOException("Invalid skin dimensions"); image=reader.read(0);}finally{reader.dispose();}
        }
        Face parsed = decoded(image);
        // Writes to a temp file in the same directory and then moves it, so a reader never sees a
        // half-written PNG. A disk failure is only logged, and the decoded face is still returned.
        try { Files.createDirectories(cache.getParent()); Path temporary=Files.createTempFile(cache.getParent(),"skin-",".tmp");
            try { ImageIO.write(image, "png", temporary.toFile()); Files.move(temporary, cache, StandardCopyOption.REPLACE_EXISTING); }
            finally { Files.deleteIfExists(temporary); } } catch (IOException ex) { hud.getLogger().fine("Skin disk cache unavailable; using memory cache"); }
        return parsed;
    }

    private static Face decoded(BufferedImage image) {
        BufferedImage colors = face(image);
        return new Face(colors.getRGB(0,0,8,8,null,0,8), SkinHead.render(image));
    }

    /**
     * Uses the party entry first, then the last recent face, then the fallback.
     */
    private Face forPlayer(UUID player) { State state = players.get(player); return state == null ? recentFaces.getOrDefault(player, fallback) : state.face; }

    public SkinHead head(UUID player) { return forPlayer(player).head(); }

    public static BufferedImage face(BufferedImage s) {
        if (s.getWidth() != 64 || s.getHeight() != 32 && s.getHeight() != 64) throw new IllegalArgumentException("Expected vanilla skin");
        BufferedImage out = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB); java.awt.Graphics2D g = out.createGraphics();
        // Draws the base face at (8,8) and then the hat layer at (40,8) over it, alpha-blended.
        // Both regions exist in 64x32 and 64x64 skins.
        g.drawImage(s.getSubimage(8, 8, 8, 8), 0, 0, null); g.drawImage(s.getSubimage(40, 8, 8, 8), 0, 0, null); g.dispose();
        return out;
    }

    /** Paints avatar glyphs with the viewer's and party members' faces, reusing the last result when nothing changed. */
    public Component paint(Player viewer, Component message) {
        State state = own.get(viewer.getUniqueId());
        Face playerFace = state == null ? fallback : state.face;
        PackRegistry registry = hud.packs().registry();
        Painted last = painted.get(viewer.getUniqueId());
        // Comparisons are by identity, so an equal but new message instance is repainted.
        if (last != null && last.input == message && last.face == playerFace && last.registry == registry) return last.output;
        Component output = AvatarFont.paint(message, null, registry.avatarFonts(), null, (id, definition) -> {
            // Glyphs without an id show the viewer's own face; glyphs with an id show that
            // player's face via forPlayer.
            Face face = id == null ? playerFace : forPlayer(id);
            return face.component(definition, registry);
        });
        painted.put(viewer.getUniqueId(), new Painted(message, playerFace, registry, output));
        return output;
    }

    /**
     * Clears every viewer's cached output, since any of them may show this member.
     */
    public void releaseMember(UUID player) { players.remove(player); painted.clear(); }
    @org.bukkit.event.EventHandler public void quit(org.bukkit.event.player.PlayerQuitEvent event) { releaseMember(event.getPlayer().getUniqueId()); own.remove(event.getPlayer().getUniqueId()); }

    /**
     * closed is set first so pending callbacks return early; close() then waits up to 10 seconds
     * for the workers to stop.
     */
    @Override public void close() { closed = true; org.bukkit.event.HandlerList.unregisterAll(this); nameSkins.close(); workers.shutdownNow(); try { workers.awaitTermination(10, TimeUnit.SECONDS); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); } players.clear(); own.clear(); painted.clear(); sources.clear(); recentFaces.clear(); }
}
