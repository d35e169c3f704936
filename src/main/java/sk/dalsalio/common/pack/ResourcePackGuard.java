/*
 * Tracks, per player UUID, the packs a player must still load. While a player is tracked it
 * freezes their position and cancels velocity, damage to or from them, hunger, air changes,
 * interactions, block edits and projectile use. Callers drive the state: preparing or expect
 * registers the player, which sends a wait message and sets the "dalsalio.pack-loading" metadata;
 * queuePosition updates their place in line; complete or the status listener clears packs. A
 * player is released only after the main pack has been expected and every expected pack has
 * loaded. A timer repeats action-bar messages, drops offline players and kicks a player after five
 * minutes without progress.
 */
package sk.dalsalio.common.pack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.hud.compat.LegacyPlatform;
import sk.dalsalio.hud.compat.PackTransport;

/** Blocks a joining player until one or more server resource packs have loaded. */
@SuppressWarnings("deprecation")
public class ResourcePackGuard implements Listener, AutoCloseable {
  /**
   * Checked once at class load by reflection. When the server's EntityDamageEvent lacks
   * getDamageSource, damage skips the source-based check and only checks victims and direct
   * attackers.
   */
  private static final boolean DAMAGE_SOURCE = java.util.Arrays.stream(
      EntityDamageEvent.class.getMethods()).anyMatch(method ->
      method.getName().equals("getDamageSource"));

  private final JavaPlugin plugin;
  private final UUID mainPackId;
  /**
   * A player counts as waiting exactly while they have an entry here; the metadata mirrors this
   * for code that holds no guard.
   */
  private final Map<UUID, Pending> pending = new HashMap<>();
  private final BukkitTask task;

  private static final Component WAIT = Component.text(
      "Please wait while your resource pack is prepared and loaded...", NamedTextColor.YELLOW);

  /** Whether the player still carries the pack-loading marker; usable without a guard instance. */
  public static boolean isLoading(Player player) {
    return player.hasMetadata("dalsalio.pack-loading");
  }

  public ResourcePackGuard(JavaPlugin plugin, UUID mainPackId) {
    this.plugin = plugin;
    this.mainPackId = mainPackId;
    Bukkit.getPluginManager().registerEvents(this, plugin);
    // Runs every 20 ticks (about once a second) on the scheduler, starting after one tick; close
    // cancels it.
    task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
      // Iterates over a copy because the offline removal and fail both change pending inside the
      // loop.
      for (java.util.UUID id : java.util.List.copyOf(pending.keySet())) {
        Player online = Bukkit.getPlayer(id);
        Pending waiting = pending.get(id);
        if (online == null) { pending.remove(id); continue; }
        // No timeout applies while a player is queued (position > 0). It is checked at 0 or -1
        // against started, which queuePosition and expect reset.
        if (waiting.queuePosition > 0) online.sendActionBar(queueMessage(waiting.queuePosition));
        else if (System.currentTimeMillis() - waiting.started > 300_000L)
          fail(online, "Resource pack loading timed out. Please reconnect and try again.");
        else online.sendActionBar(WAIT);
      }
    }, 1L, 20L);
  }

  public boolean isWaiting(Player player) { return pending.containsKey(player.getUniqueId()); }

  private Pending state(Player player) {
    // The wait message and metadata are set only the first time a player is registered; later
    // calls return the same Pending.
    return pending.computeIfAbsent(player.getUniqueId(), key -> {
      player.sendMessage(WAIT);
      player.setMetadata("dalsalio.pack-loading", new org.bukkit.metadata.FixedMetadataValue(plugin, true));
      return new Pending();
    });
  }

  /** Marks the player as waiting while their resource pack is still being prepared. */
  public void preparing(Player player) {
    // While preparing is set, complete never releases the player, even with no packs left; only
    // expect with the main pack clears it.
    state(player).preparing = true;
  }

  private static Component queueMessage(int position) {
    return Component.text("Resource pack queue: #" + position + ". Please wait for your turn...",
        NamedTextColor.YELLOW);
  }

  /** Updates the queue position: 0 means it is the player's turn, larger values are places in line; negatives are ignored. */
  public void queuePosition(Player player, int position) {
    Pending waiting = pending.get(player.getUniqueId());
    if (waiting == null) return;
    // Negative and repeated positions are ignored, so chat messages go out only on a change, and
    // each change restarts the five-minute clock. For example, 3 then 2 sends "#2", another 2 does
    // nothing, and 0 sends the turn message.
    if (position < 0 || position == waiting.queuePosition) return;
    waiting.queuePosition = position;
    waiting.started = System.currentTimeMillis();
    if (position > 0) player.sendMessage(queueMessage(position));
    else player.sendMessage(Component.text("It is your turn. Preparing your resource pack...",
        NamedTextColor.AQUA));
  }

  /**
   * Adds a pack to the awaited set. Only the main pack ends preparation, sets the position to -1
   * so the timer shows WAIT and counts the timeout, and restarts the clock.
   */
  public void expect(Player player, UUID packId) {
    Pending waiting = state(player);
    waiting.packs.add(packId);
    if (packId.equals(mainPackId)) {
      waiting.preparing = false;
      waiting.queuePosition = -1;
      waiting.started = System.currentTimeMillis();
    }
  }

  /**
   * Untracked players are ignored. On release the metadata is removed and fall distance is zeroed
   * before movement resumes.
   */
  public void complete(Player player, UUID packId) {
    Pending waiting = pending.get(player.getUniqueId());
    if (waiting == null) return;
    waiting.packs.remove(packId);
    if (!waiting.preparing && waiting.packs.isEmpty()) {
      pending.remove(player.getUniqueId());
      player.removeMetadata("dalsalio.pack-loading", plugin);
      player.setFallDistance(0);
      player.sendActionBar(Component.text("Resource pack ready.", NamedTextColor.GREEN));
    }
  }

  public void fail(Player player, String message) {
    // Does nothing for untracked players, so a second failure or a late timeout can't kick a
    // released player.
    if (!isWaiting(player)) return;
    player.kick(Component.text(message, NamedTextColor.YELLOW));
    pending.remove(player.getUniqueId());
    player.removeMetadata("dalsalio.pack-loading", plugin);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void status(PlayerResourcePackStatusEvent event) {
    Pending waiting = pending.get(event.getPlayer().getUniqueId());
    // PackTransport.id resolves the event's pack id and is given mainPackId. Events for untracked
    // players or packs that were not expected are ignored.
    UUID packId = PackTransport.id(event, mainPackId);
    if (waiting == null || !waiting.packs.contains(packId)) return;
    // Matched by status name. Statuses not listed, such as intermediate ones, fall to default and
    // change nothing.
    switch (event.getStatus().name()) {
      case "SUCCESSFULLY_LOADED" -> complete(event.getPlayer(), packId);
      case "DECLINED", "FAILED_DOWNLOAD", "FAILED_RELOAD", "INVALID_URL", "DISCARDED" -> {
        plugin.getLogger().warning("Resource pack status=" + event.getStatus().name() + " player="
            + event.getPlayer().getName() + " pack=" + packId);
        String reason = switch (event.getStatus().name()) {
          case "DECLINED" -> "This server requires its resource pack. Enable server resource packs for this server and reconnect.";
          case "FAILED_DOWNLOAD" -> "The server resource pack could not be downloaded. Please reconnect; if it repeats, contact the server administrator.";
          case "FAILED_RELOAD" -> "Minecraft could not apply the server resource pack. Restart Minecraft and reconnect; the client log contains details if it repeats.";
          case "INVALID_URL" -> "The server resource pack address is invalid. Please contact the server administrator.";
          default -> "Minecraft discarded the server resource pack before loading it. Please reconnect; if it repeats, contact the server administrator.";
        };
        fail(event.getPlayer(), reason);
      }
      default -> {}
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void move(PlayerMoveEvent event) {
    // Teleports pass, since PlayerTeleportEvent is a PlayerMoveEvent. Only position changes are
    // undone: the player stays at the from location but keeps the new yaw and pitch, so they can
    // still look around.
    if (!(event instanceof PlayerTeleportEvent) && isWaiting(event.getPlayer()) && event.hasChangedPosition()) {
      org.bukkit.Location to = event.getFrom().clone();
      to.setYaw(event.getTo().getYaw());
      to.setPitch(event.getTo().getPitch());
      event.setTo(to);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void velocity(PlayerVelocityEvent event) {
    if (isWaiting(event.getPlayer())) event.setCancelled(true);
  }

  /**
   * The same check runs at LOWEST, so the damage is cancelled before normal-priority listeners see
   * it. The HIGHEST run skips events still cancelled and acts again only if a listener uncancelled
   * one.
   */
  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void earlyDamage(EntityDamageEvent event) { damage(event); }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void damage(EntityDamageEvent event) {
    // Blocks damage to a waiting player, damage whose source entities trace back to one, and
    // by-entity damage whose attacker, or whose projectile's shooter, is one.
    if (event.getEntity() instanceof Player player && isWaiting(player)) {
      event.setCancelled(true);
    } else if (DAMAGE_SOURCE && java.util.Arrays.stream(
        LegacyPlatform.damageSources(event)).anyMatch(this::blockedSource)) {
      event.setCancelled(true);
    } else if (event instanceof EntityDamageByEntityEvent byEntity) {
      Entity damager = byEntity.getDamager();
      if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter)
        damager = shooter;
      if (damager instanceof Player attacker && isWaiting(attacker)) event.setCancelled(true);
    }
  }

  /**
   * Resolves a damage source to a player directly, through a projectile shooter, through a primed
   * TNT source or through an effect cloud source; any other entity is not blocked.
   */
  private boolean blockedSource(Entity entity) {
    if (entity instanceof Player player) return isWaiting(player);
    if (entity instanceof org.bukkit.entity.Projectile projectile
        && projectile.getShooter() instanceof Player player) return isWaiting(player);
    if (entity instanceof org.bukkit.entity.TNTPrimed tnt
        && tnt.getSource() instanceof Player player) return isWaiting(player);
    if (entity instanceof org.bukkit.entity.AreaEffectCloud cloud
        && cloud.getSource() instanceof Player player) return isWaiting(player);
    return false;
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void food(org.bukkit.event.entity.FoodLevelChangeEvent event) {
    if (event.getEntity() instanceof Player player && isWaiting(player)) event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void air(org.bukkit.event.entity.EntityAirChangeEvent event) {
    if (event.getEntity() instanceof Player player && isWaiting(player)) event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void interact(PlayerInteractEvent event) {
    if (isWaiting(event.getPlayer())) event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void interactEntity(PlayerInteractEntityEvent event) {
    if (isWaiting(event.getPlayer())) event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void breakBlock(BlockBreakEvent event) {
    if (isWaiting(event.getPlayer())) event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void placeBlock(BlockPlaceEvent event) {
    if (isWaiting(event.getPlayer())) event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void launch(ProjectileLaunchEvent event) {
    if (event.getEntity().getShooter() instanceof Player shooter && isWaiting(shooter))
      event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void bow(EntityShootBowEvent event) {
    if (event.getEntity() instanceof Player shooter && isWaiting(shooter))
      event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void potion(PotionSplashEvent event) {
    if (event.getPotion().getShooter() instanceof Player shooter && isWaiting(shooter))
      event.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void cloud(AreaEffectCloudApplyEvent event) {
    if (event.getEntity().getSource() instanceof Player shooter && isWaiting(shooter))
      event.setCancelled(true);
  }

  @EventHandler
  public void quit(PlayerQuitEvent event) {
    pending.remove(event.getPlayer().getUniqueId());
    event.getPlayer().removeMetadata("dalsalio.pack-loading", plugin);
  }

  @Override
  public void close() {
    // Stops the timer and listeners first, then removes the metadata only from tracked players who
    // are still online.
    task.cancel();
    HandlerList.unregisterAll(this);
    for (UUID id : pending.keySet()) {
      Player online = Bukkit.getPlayer(id);
      if (online != null) online.removeMetadata("dalsalio.pack-loading", plugin);
    }
    pending.clear();
  }

  /**
   * started is the millisecond clock for the timeout, queuePosition -1 means not in line, packs
   * holds the ids still awaited, and preparing holds release back until the main pack is expected.
   */
  private static final class Pending {
    long started = System.currentTimeMillis();
    int queuePosition = -1;
    final Set<UUID> packs = new HashSet<>();
    boolean preparing;
  }
}
