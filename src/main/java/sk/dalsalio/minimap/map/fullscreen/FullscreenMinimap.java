/*
 * Builds one background layer and fifteen tile layers through the plugin's clientside factory,
 * then drives them through spawn, a timer that runs every tick, and despawn. spawn sends the
 * background and each rendered tile once. After that, tick resends the background on each opening
 * tick and re-renders every tile on those ticks and on every twentieth tick after them. Each tile
 * render takes terrain from the world cache when the renderer has one, remaps it into layer order,
 * paints the minimap's secondary layers over it by depth and hands the bytes to the packet sender.
 * The timer is stopped only by despawn, which tick also calls once the holder is offline.
 */
package sk.dalsalio.minimap.map.fullscreen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.clientside.MinimapPacketSender;
import sk.dalsalio.minimap.clientside.gui.GuiMinimapPacketSender;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.renderer.encoder.FullscreenMapEncoder;
import sk.dalsalio.minimap.map.renderer.world.WorldMinimapRenderer;
import sk.dalsalio.minimap.map.renderer.world.cache.CacheableWorldMinimapRenderer;

/**
 * The world map around a player as a grid of 128x128 tiles aligned to the world's 128-block grid, the holder's
 * tile in the middle, over a background layer. It fades in over {@link #OPENING_TICKS} and is redrawn every
 * {@link #REFRESH_TICKS} while it is shown.
 */
public class FullscreenMinimap {
    /**
     * Odd sizes put the holder's tile in the middle column and row, since render offsets by WIDTH
     * / 2 and HEIGHT / 2, which are 2 and 1 here.
     */
    private static final int WIDTH = 5;
    private static final int HEIGHT = 3;
    /**
     * getTransitionState divides age by this, and tick resends the background and all tiles on
     * each of these ticks.
     */
    private static final int OPENING_TICKS = 10;
    /**
     * After opening, tiles are re-rendered only when age is a multiple of this.
     */
    private static final int REFRESH_TICKS = 20;

    private final DalsalioMinimap plugin;
    private final Minimap minimap;
    private final MinimapLayer background;
    private final List<FullscreenMinimapLayer> layers;
    /**
     * Null before spawn and after despawn, so a second despawn does not cancel again.
     */
    private BukkitTask task;
    /**
     * Ticks counted by tick since spawn; zero at spawn, so the transition state starts at 0.
     */
    private int age;

    private FullscreenMinimap(DalsalioMinimap plugin, Minimap minimap, MinimapLayer background,
                              List<FullscreenMinimapLayer> layers) {
        this.plugin = plugin;
        this.minimap = minimap;
        this.background = background;
        this.layers = layers;
    }

    /**
     * Tiles are added row by row, so a tile's list index is y * WIDTH + x; for example screenX 3,
     * screenY 1 is index 8.
     */
    public static FullscreenMinimap create(DalsalioMinimap plugin, Minimap minimap) {
        World world = minimap.holder().getWorld();
        MinimapLayer background = plugin.clientsideMinimapFactory().createMinimapLayer(world, null);
        List<FullscreenMinimapLayer> layers = new ArrayList<>();
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                layers.add(new FullscreenMinimapLayer(plugin.clientsideMinimapFactory().createMinimapLayer(world, null), x, y));
            }
        }
        return new FullscreenMinimap(plugin, minimap, background, layers);
    }

    public Player getHolder() {
        return minimap.holder();
    }

    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }

    /**
     * Clamped to 1: age 4 gives 0.4, and age 10 or more gives 1.0.
     */
    public double getTransitionState() {
        return Math.min(1.0, (double) age / OPENING_TICKS);
    }

    /** Shows the map: the background first, so that the tiles join its generation, then the tiles. */
    public void spawn() {
        Player holder = getHolder();
        MinimapPacketSender sender = plugin.packetSender();
        sender.spawnFixedLayer(holder, background);
        sendBackground();
        for (FullscreenMinimapLayer layer : layers) {
            render(layer);
            sender.spawnLayer(holder, layer.base());
        }
        // The reference is kept so that despawn can cancel the per-tick timer, which first runs
        // one tick from now.
        task = Bukkit.getScheduler().runTaskTimer(plugin.owner(), this::tick, 1, 1);
    }

    /** Removes the tiles and the background. */
    public void despawn() {
        if (task != null) task.cancel();
        task = null;
        Player holder = getHolder();
        // Tiles are removed before the background, the reverse of the order in spawn.
        for (FullscreenMinimapLayer layer : layers) plugin.packetSender().despawnLayer(holder, layer.base());
        plugin.packetSender().despawnLayer(holder, background);
    }

    private void tick() {
        // A holder who left ends the map from inside its own timer, and the return skips the sends
        // below.
        if (!getHolder().isOnline()) {
            despawn();
            return;
        }
        // opening is read before age is increased, so the ticks at age 0 through 9 count as
        // opening, ten in all; after that, age 20, 40 and so on trigger a refresh.
        boolean opening = age < OPENING_TICKS;
        age++;
        if (opening) sendBackground();
        if (opening || age % REFRESH_TICKS == 0) layers.forEach(this::render);
    }

    private void sendBackground() {
        // The background is updated as a single 128-byte row at 0/0, filled by the encoder from
        // this map's state.
        byte[] data = new byte[128];
        FullscreenMapEncoder.encodeBackground(this, data);
        plugin.packetSender().updateLayer(getHolder(), background, 0, 0, 128, 1, data);
    }

    /**
     * Draws the terrain and the minimap's layers of one tile (column-major from the east, as the map layers take
     * them) and sends it with its header row.
     */
    private void render(FullscreenMinimapLayer layer) {
        Player holder = getHolder();
        Location location = holder.getLocation();
        World world = location.getWorld();
        // Shifting right by 7 floors to the 128-block cell, negatives included. With the holder at
        // x = -130 this gives -2, so column 0 shows tile -4 and column 4 shows tile 0.
        int tileX = (location.getBlockX() >> 7) - WIDTH / 2 + layer.screenX();
        int tileZ = (location.getBlockZ() >> 7) - HEIGHT / 2 + layer.screenY();
        byte[] terrain = new byte[128 * 128];
        WorldMinimapRenderer renderer = plugin.worldRendererProvider().get(world);
        // Cached renderers compose the area from stored tiles, and others render all 128x128
        // blocks on each call; tileX << 7 turns the tile index back into a block coordinate.
        if (renderer instanceof CacheableWorldMinimapRenderer cacheable) {
            cacheable.getWorldMapCache().window(world, tileX << 7, tileZ << 7, terrain);
        } else {
            renderer.renderFully(world, tileX << 7, tileZ << 7, terrain);
        }
        byte[] data = new byte[128 * 128];
        // Each terrain byte at row 127 - z, column 127 - x moves to data[(127 - x) * 128 + z]; for
        // example, x = 0, z = 0 copies terrain[16383], the last byte, into data[16256].
        for (int z = 0; z < 128; z++) {
            for (int x = 0; x < 128; x++) {
                data[(127 - x) * 128 + z] = terrain[(127 - z) * 128 + 127 - x];
            }
        }
        // Only secondary layers that have a renderer and belong to this world or to no world are
        // drawn, lowest depth first, so higher depths paint over lower ones in data.
        minimap.secondaryLayers().values().stream()
                .filter(secondary -> secondary.getRenderer() != null
                        && (secondary.getWorld() == null || world.equals(secondary.getWorld())))
                .sorted(Comparator.comparingDouble(SecondaryMinimapLayer::getDepth))
                .forEach(secondary -> secondary.getRenderer().renderFullscreen(this,
                        new FullscreenSecondaryMinimapLayer(secondary), tileX, tileZ, data));
        // The GUI sender takes the pixels apart from the layer's header row.
        byte[] sent = data;
        // With the GUI sender the full pixels go through captureFullscreen, and only a 128-byte
        // row is encoded and sent; otherwise the encoder gets the whole 16384-byte array.
        if (plugin.packetSender() instanceof GuiMinimapPacketSender gui) {
            gui.captureFullscreen(holder, layer.base(), data);
            sent = new byte[128];
        }
        FullscreenMapEncoder.encodePrimaryLayer(this, layer, sent);
        // The row count follows the array: 16384 / 128 = 128 rows normally, and 128 / 128 = 1 row
        // with the GUI sender.
        plugin.packetSender().updateLayer(holder, layer.base(), 0, 0, 128, sent.length / 128, sent);
    }
}
