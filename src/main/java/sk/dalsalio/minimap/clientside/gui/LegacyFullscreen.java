/*
 * Shows a session's fullscreen map to a player as a grid of client-side map layers, with one view
 * per player tied to a world. render keeps only the tile layers that belong to the current
 * fullscreen background. It writes each 128x128 tile into two layers, rows 0-119 and rows 120-127,
 * each behind an 8-row header of bit-encoded values, and it sends only what changed. Tiles missing
 * from a render are despawned. forget and close drop a player's view, and relocate respawns the
 * visible layers.
 */
package sk.dalsalio.minimap.clientside.gui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import sk.dalsalio.common.pack.ResourcePackGuard;
import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.clientside.impl.NMSClientsideMinimapFactory;
import sk.dalsalio.minimap.clientside.impl.NMSMinimapPacketSender;
import sk.dalsalio.minimap.map.MinimapLayer;

final class LegacyFullscreen implements AutoCloseable {
  private final NMSClientsideMinimapFactory factory = new NMSClientsideMinimapFactory();
  private final NMSMinimapPacketSender packets;
  private final Map<UUID, View> viewers = new HashMap<>();

  LegacyFullscreen(DalsalioMinimap minimap) {
    packets = new NMSMinimapPacketSender(minimap);
  }

  void render(Player player, GuiMinimapPacketSender.Session session) {
    var background = GuiMinimapPacketSender.fullscreenBackground(session);
    View view = viewers.get(player.getUniqueId());
    // After a world change the old view's layers are despawned and the view is rebuilt from
    // scratch.
    if (view != null && !view.world.equals(player.getWorld().getUID())) {
      forget(player);
      view = null;
    }
    // Without a background, or while the resource pack loads, tiles are hidden but kept, so they
    // can reappear without their pixels being resent.
    if (background == null || ResourcePackGuard.isLoading(player)) {
      if (view != null) hide(player, view);
      return;
    }
    if (view == null) {
      view = new View();
      view.world = player.getWorld().getUID();
      viewers.put(player.getUniqueId(), view);
    }
    int colorProfile = 0;
    int variant = GuiMinimapWire.unsigned(background.metadata, 8, 0);
    for (var layer : session.layers.values()) {
      // The colour profile comes from the first layer holding 20736 bytes and is capped at 2 so it
      // fits in two header bits.
      if (layer.raw != null && layer.raw.length == 20736) {
        colorProfile = Math.min(2, GuiMinimapWire.unsigned(layer.metadata, 57, 0));
        break;
      }
    }
    var seen = new HashSet<Integer>();
    for (var layer : session.layers.values()) {
      if (!layer.visible
          || layer.fullscreenGeneration != background.fullscreenGeneration
          || GuiMinimapPacketSender.fullscreenMagic(layer) != 178) continue;
      if (layer.raw == null || layer.raw.length != 16384) continue;
      int tileX = GuiMinimapWire.unsigned(layer.metadata, 8, 0);
      int tileZ = GuiMinimapWire.unsigned(layer.metadata, 16, 0);
      int mapWidth = GuiMinimapWire.unsigned(layer.metadata, 24, 0);
      int mapHeight = GuiMinimapWire.unsigned(layer.metadata, 32, 0);
      // A tile must lie inside the map, and the map may hold at most 4,000,000 pixels, computed in
      // long: 15 x 16 tiles give 3,932,160 and pass, while 16 x 16 give 4,194,304 and are skipped.
      if (mapWidth < 1
          || mapHeight < 1
          || tileX >= mapWidth
          || tileZ >= mapHeight
          || (long) mapWidth * (long) mapHeight * 16384L > 4000000L) continue;
      // The key packs tileX into the low 8 bits and tileZ above it.
      int key = tileX | tileZ << 8;
      seen.add(key);
      Tile tile = view.tiles.computeIfAbsent(key, ignored -> new Tile());
      int header = mapWidth | mapHeight << 8 | colorProfile << 16 | variant << 18;
      // Compared by reference, so a new array counts as new pixels; a fresh tile, whose raw is
      // null, always counts as changed.
      boolean changed = tile.raw != layer.raw;
      for (int half = 0; half < 2; half++) {
        if (tile.layers[half] == null)
          tile.layers[half] = factory.createMinimapLayer(player.getWorld(), (minimap, target, bytes) -> {});
        if (changed || tile.header != header) {
          // Half 0 holds rows 0-119 and fills 128 rows once its header is added; half 1 holds rows
          // 120-127 in 16 rows.
          int firstRow = half == 0 ? 0 : 120;
          int rowCount = half == 0 ? 120 : 8;
          // Eight header rows precede the pixel rows; without new pixels only the first three are sent.
          byte[] bytes = new byte[128 * (changed ? rowCount + 8 : 3)];
          // Header row 0 holds four fixed marker bytes, row 1 the tile position and map size, and
          // row 2 the row range, colour profile and variant.
          write(bytes, 0, 69);
          write(bytes, 8, 78);
          write(bytes, 16, 79);
          write(bytes, 24, 51);
          write(bytes, 128, tileX);
          write(bytes, 136, tileZ);
          write(bytes, 144, mapWidth);
          write(bytes, 152, mapHeight);
          write(bytes, 256, firstRow);
          write(bytes, 264, rowCount);
          write(bytes, 272, colorProfile);
          write(bytes, 280, variant);
          if (changed)
            System.arraycopy(layer.raw, firstRow * 128, bytes, 1024, rowCount * 128);
          // Updates from the layer's top-left corner, covering as many full 128-pixel rows as the
          // buffer holds.
          packets.updateLayer(player, tile.layers[half], 0, 0, 128, bytes.length / 128, bytes);
        }
        // The update goes out before the spawn, so a layer that was hidden comes back with its
        // current contents.
        if (!tile.visible) packets.spawnLayer(player, tile.layers[half]);
      }
      tile.raw = layer.raw;
      tile.header = header;
      tile.visible = true;
    }
    for (var entry : view.tiles.entrySet())
      if (!seen.contains(entry.getKey()) && entry.getValue().visible) hide(player, entry.getValue());
  }

  // Encodes one byte as eight map pixels, one per bit.
  private static void write(byte[] bytes, int offset, int value) {
    // Bit 0 is written first; a set bit becomes pixel value 4 and a clear bit 0, so value 5 writes
    // 4,0,4,0,0,0,0,0.
    for (int bit = 0; bit < 8; bit++) bytes[offset + bit] = (value & (1 << bit)) == 0 ? (byte) 0 : (byte) 4;
  }

  private void hide(Player player, Tile tile) {
    for (var layer : tile.layers) if (layer != null) packets.despawnLayer(player, layer);
    tile.visible = false;
  }

  private void hide(Player player, View view) {
    for (var tile : view.tiles.values()) if (tile.visible) hide(player, tile);
  }

  void relocate(Player player) {
    var view = viewers.get(player.getUniqueId());
    if (view == null) return;
    if (!view.world.equals(player.getWorld().getUID())) {
      forget(player);
      return;
    }
    // Each visible layer is despawned and spawned again without resending pixel data; after a
    // world change the view is dropped instead.
    for (var tile : view.tiles.values()) if (tile.visible)
      for (var layer : tile.layers) {
        packets.despawnLayer(player, layer);
        packets.spawnLayer(player, layer);
      }
  }

  void forget(Player player) {
    var view = viewers.remove(player.getUniqueId());
    if (view != null) hide(player, view);
  }

  @Override
  public void close() {
    // Iterates over a copy because forget removes entries from viewers; players no longer online
    // are skipped, and their entries are cleared along with the rest.
    for (UUID uuid : List.copyOf(viewers.keySet())) {
      Player player = Bukkit.getPlayer(uuid);
      if (player != null) forget(player);
    }
    viewers.clear();
  }

  private static final class View {
    UUID world;
    final Map<Integer, Tile> tiles = new HashMap<>();
  }

  private static final class Tile {
    /**
     * Two layers per tile, one for each half that render writes.
     */
    final MinimapLayer[] layers = new MinimapLayer[2];
    byte[] raw;
    /**
     * raw and header remember what was last sent, and render compares against them to decide
     * whether a tile needs new packets.
     */
    int header = -1;
    boolean visible;
  }
}
