/*
 * Builds and publishes "all" and "visible" vanilla-bar overlay packs per client render profile,
 * then keeps each player's overlay in line with their HUD visibility and whether the base pack
 * already hides the bars. State for one player flows from basePackSent (reset and record the
 * hidden flag), through the main pack's status events (mark loaded or not), into refresh, which a
 * five-tick timer also calls for every online player. On stacked transports the overlay is added
 * or removed under OVERLAY_ID and tracked by the pack load guard; otherwise a pack request through
 * avatars is made instead. close cancels the timer, strips overlay then main pack, and drops all
 * per-player state.
 */
package sk.dalsalio.hud.protocol;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.compat.ClientProfiles;
import sk.dalsalio.hud.compat.ClientRenderProfile;
import sk.dalsalio.hud.compat.PackTransport;
import sk.dalsalio.hud.pack.VanillaBarPack;
import sk.dalsalio.hud.util.LocalPackPublisher;

/** Owns the base HUD pack state and swaps the vanilla bar overlay packs. */
public final class VanillaBars implements Listener, AutoCloseable {
  /**
   * Name-based UUIDs from fixed strings, so both ids are the same on every start and match the ids
   * sent to clients earlier.
   */
  public static final UUID MAIN_PACK_ID = UUID.nameUUIDFromBytes("dalsalio-hud-main".getBytes(StandardCharsets.UTF_8));
  public static final UUID OVERLAY_ID =
      UUID.nameUUIDFromBytes("dalsalio-hud-vanilla-bars".getBytes(StandardCharsets.UTF_8));

  private final DalsalioHUD plugin;
  /**
   * Keyed "profileKey:variant", for example "native:all"; refresh looks up the player's own
   * profile key here.
   */
  private final Map<String, Pack> packs = new ConcurrentHashMap<>();
  /**
   * Players whose main pack last reported SUCCESSFULLY_LOADED; no overlay is wanted for anyone
   * else.
   */
  private final Set<UUID> loaded = new HashSet<>();
  private final Map<UUID, Boolean> baseHidden = new HashMap<>();
  /**
   * The variant last sent or requested for each player; a missing entry means no overlay.
   */
  private final Map<UUID, String> requested = new HashMap<>();
  private final BukkitTask task;

  public VanillaBars(final DalsalioHUD plugin) {
    this.plugin = plugin;
    // Any failure here only logs, leaving those packs absent so refresh finds no pack and sends
    // nothing.
    try {
      if (plugin.singlePack() == null || !plugin.singlePack().single()) {
        for (final String variant : List.of("all", "visible")) {
          try (InputStream in = plugin.getResource("vanilla-bars/" + variant + ".zip")) {
            if (in == null) throw new IllegalStateException("Missing vanilla bars overlay: " + variant);
            // Builds the default overlay, with the first flag true only for the "all" variant.
            final byte[] data = VanillaBarPack.overlay(
                plugin, variant.equals("all"), VanillaBarPack.defaults(plugin, false));
            final String url = LocalPackPublisher.publish(plugin, data);
            // A null URL means publishing gave no address, and that variant is left out.
            if (url != null) {
              this.packs.put(
                  ClientRenderProfile.nativeProfile().key() + ":" + variant,
                  new Pack(url, MessageDigest.getInstance("SHA-1").digest(data)));
            }
          }
        }
      }
    } catch (final Exception exception) {
      plugin.getLogger().warning("Vanilla HUD overlay unavailable: " + exception.getMessage());
    }
    Bukkit.getPluginManager().registerEvents(this, plugin);
    // Starts one tick after construction and repeats every five ticks.
    this.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
      for (final Player player : Bukkit.getOnlinePlayers()) this.refresh(player);
    }, 1L, 5L);
  }

  /** Resets the overlay state after the base pack was sent. */
  public void basePackSent(final Player player) { basePackSent(player, false); }

  /** Resets the overlay state after the base pack was sent, remembering whether it hides the bars. */
  public void basePackSent(final Player player, final boolean hidesBars) {
    final UUID id = player.getUniqueId();
    // Clearing loaded holds back any overlay until the new base pack reports SUCCESSFULLY_LOADED
    // again.
    this.loaded.remove(id);
    this.requested.remove(id);
    this.baseHidden.put(id, hidesBars);
    // Settles any overlay load the guard was still waiting on, since the old overlay state no
    // longer applies.
    this.plugin.packLoadGuard().complete(player, OVERLAY_ID);
  }

  /** Prepares the overlay packs for the native client profile from the given assets. */
  public void prepareVisible(final Map<String, byte[]> assets) throws java.io.IOException {
    prepareVisible(assets, ClientRenderProfile.nativeProfile());
  }

  /** Prepares the overlay packs for the given client profile from the given assets. */
  public void prepareVisible(final Map<String, byte[]> assets, final ClientRenderProfile profile) throws java.io.IOException {
    // Single mode ships no overlay packs at all; nothing to prepare.
    if (this.plugin.singlePack() != null && this.plugin.singlePack().single()) return;
    try {
      // false builds the "visible" variant and true the "all" variant, replacing any pack already
      // stored under the same key.
      for (final boolean all : new boolean[] {false, true}) {
        final byte[] data = VanillaBarPack.overlay(plugin, all, assets, profile);
        final String url = LocalPackPublisher.publish(plugin, data);
        if (url != null) {
          this.packs.put(
              profile.key() + ":" + (all ? "all" : "visible"),
              new Pack(url, MessageDigest.getInstance("SHA-1").digest(data)));
        }
      }
    } catch (final Exception exception) {
      // Variants published before the failure stay in the map.
      throw new java.io.IOException("Cannot prepare the owner's visible vanilla bars", exception);
    }
  }

  /** Adds or removes the overlay pack so it matches the player's HUD state. */
  public void refresh(final Player player) {
    // Single mode ships no overlay packs, so there is never an overlay to send.
    if (this.plugin.singlePack() != null && this.plugin.singlePack().single()) return;
    final UUID id = player.getUniqueId();
    final boolean visible = HudAccess.hud(player) && plugin.storage().preference(id, "hud", true);
    // An overlay is needed only once the base pack is loaded and its hidden state
    // differs from the wanted HUD visibility.
    final boolean desired = this.loaded.contains(id) && visible != this.baseHidden.getOrDefault(id, false);
    final String variant = !desired ? "" : visible ? "all" : "visible";
    // Skips repeat work on every timer pass once the wanted variant was already sent.
    if (variant.equals(this.requested.getOrDefault(id, ""))) return;
    if (!PackTransport.stacked(player)) {
      if (variant.isEmpty()) {
        this.requested.remove(id);
        return;
      }
      // The variant is recorded only when the request went through, so a refused request is
      // retried on the next pass.
      if (this.plugin.avatars().requestPack(player, false)) this.requested.put(id, variant);
      return;
    }
    if (variant.isEmpty()) {
      PackTransport.remove(player, OVERLAY_ID);
      this.requested.remove(id);
      this.plugin.packLoadGuard().complete(player, OVERLAY_ID);
      return;
    }
    final Pack pack = this.packs.get(ClientProfiles.of(player).key() + ":" + variant);
    // No pack for this profile yet; nothing is recorded, so later passes try again.
    if (pack == null) return;
    // The guard is told to expect the overlay before it is sent.
    this.plugin.packLoadGuard().expect(player, OVERLAY_ID);
    PackTransport.add(player, OVERLAY_ID, pack.url(), pack.hash(), null, false);
    this.requested.put(id, variant);
  }

  @EventHandler
  public void status(final PlayerResourcePackStatusEvent event) {
    // Only status events for the main pack change the loaded state.
    if (!PackTransport.id(event, MAIN_PACK_ID).equals(MAIN_PACK_ID)) return;
    switch (event.getStatus().name()) {
      case "SUCCESSFULLY_LOADED" -> {
        this.loaded.add(event.getPlayer().getUniqueId());
        this.refresh(event.getPlayer());
      }
      // Any failed or discarded main pack clears loaded, and refresh then removes a sent overlay.
      case "DECLINED", "FAILED_DOWNLOAD", "FAILED_RELOAD", "INVALID_URL", "DISCARDED" -> {
        this.loaded.remove(event.getPlayer().getUniqueId());
        this.refresh(event.getPlayer());
      }
      // Other statuses, such as accepted or downloaded, change nothing.
      default -> {}
    }
  }

  @EventHandler
  public void quit(final PlayerQuitEvent event) {
    final UUID id = event.getPlayer().getUniqueId();
    // Drops all per-player state so a rejoining player starts clean.
    this.loaded.remove(id);
    this.requested.remove(id);
    this.baseHidden.remove(id);
  }

  @Override
  public void close() {
    this.task.cancel();
    HandlerList.unregisterAll(this);
    // Disable overlays before removing the base pack.
    for (final UUID id : this.baseHidden.keySet()) {
      final Player player = Bukkit.getPlayer(id);
      if (player != null && PackTransport.stacked(player)) {
        PackTransport.remove(player, OVERLAY_ID);
        PackTransport.remove(player, MAIN_PACK_ID);
      }
    }
    this.requested.clear();
    this.loaded.clear();
    this.baseHidden.clear();
  }

  /**
   * Published URL with the SHA-1 hash of the exact bytes published.
   */
  private record Pack(String url, byte[] hash) {}
}
