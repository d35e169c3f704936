/*
 * Keeps each online player's minimap showing markers for up to eight party-mates. A repeating task
 * runs through every viewer, takes the shared party order, and creates or reuses one secondary
 * layer for each visible member. It feeds each layer the member's current position and removes
 * layers that are no longer needed. Layers are keyed by PREFIX plus the member UUID in the
 * minimap's secondary-layer map, which is the only state kept between runs. The packet sender
 * spawns a layer when it is added and despawns it when it is replaced or removed.
 */
package sk.dalsalio.hud.party;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.hud.avatar.SkinHead;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.icon.MinimapIcon;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;
import sk.dalsalio.partyhud.party.Party;

public final class PartyMapTracker implements Runnable {
    /**
     * Every key this tracker adds to a minimap's secondary layers starts with this prefix. The
     * cleanup pass uses it to tell party layers from other layers and leaves the others alone.
     */
    public static final String PREFIX = "__party::";
    private final DalsalioHUD plugin;
    /**
     * Holds one fallback marker per party slot, with index 0 holding marker 1. The array length
     * also caps how many members get tracked.
     */
    private final MinimapIcon[] icons = new MinimapIcon[8];

    public PartyMapTracker(DalsalioHUD plugin) {
        this.plugin = plugin;
        for (int index = 0; index < icons.length; index++) {
            // Loads party_1.png to party_8.png from the plugin jar. A missing resource or a read
            // error aborts construction with IllegalStateException.
            try (InputStream source = plugin.getResource("party-map/party_" + (index + 1) + ".png")) {
                if (source == null) throw new IOException("Missing party marker " + (index + 1));
                // Each marker is redrawn into a 10x10 ARGB image whatever its source size.
                BufferedImage raw = ImageIO.read(source), avatar = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = avatar.createGraphics();
                g.drawImage(raw, 0, 0, 10, 10, null);
                g.dispose();
                icons[index] = MinimapIcon.fromBufferedImage("party_" + (index + 1), avatar);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot load bundled party marker", e);
            }
        }
    }

    public static List<UUID> members(Party party) {
        List<UUID> order = new ArrayList<>(party.getMembers());
        // The leader sorts first (key 0) and everyone else after (key 1), with ties broken by UUID
        // string. For example, leader c… with members a… and b… yields [c…, a…, b…]. The party
        // panel uses the same order, so row numbers match marker numbers.
        order.sort(Comparator.comparingInt((UUID id) -> id.equals(party.getLeader()) ? 0 : 1).thenComparing(UUID::toString));
        return order;
    }

    @Override
    public void run() {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            Minimap minimap = plugin.minimap().getPlayerMinimap(viewer);
            if (minimap == null) continue;
            Party party = plugin.getPartyService().getPartyOf(viewer.getUniqueId()).orElse(null);
            // With no party or without the dalsalio.party.map permission the list is empty. The
            // loop then adds nothing, and the cleanup below removes every party layer the viewer
            // still has.
            List<UUID> members = party != null && HudAccess.has(viewer, "dalsalio.party.map") ? members(party) : List.of();
            Set<String> active = new HashSet<>();
            // i is the member's slot in the shared order, not a count of drawn markers. Skipped
            // members still use up their slot, so member 3 keeps marker 3 even when member 2 is
            // offline.
            for (int i = 0; i < members.size() && i < icons.length; i++) {
                UUID owner = members.get(i);
                Player member = plugin.api().resolveMember(owner);
                // Offline members, the viewer themself and members in another world get no marker.
                // Their id is never added to active, so any existing layer for them is removed
                // below.
                if (member == null || member.equals(viewer) || !member.getWorld().equals(viewer.getWorld())) continue;
                String id = PREFIX + owner;
                active.add(id);
                // An existing layer is reused only if it is a Layer built for the same slot and
                // the member's world. A reorder or a world change forces a rebuild.
                Layer layer = minimap.secondaryLayers().get(id) instanceof Layer existing && existing.index == i + 1
                        && existing.getWorld().equals(member.getWorld()) ? existing : null;
                if (layer == null) {
                    // The outdated layer is despawned on the client before its map entry is
                    // overwritten; otherwise its marker would stay visible.
                    if (minimap.secondaryLayers().get(id) != null)
                        plugin.minimap().packetSender().despawnLayer(viewer, minimap.secondaryLayers().get(id).getBaseLayer());
                    MinimapLayer base = plugin.minimap().clientsideMinimapFactory().createMinimapLayer(viewer.getWorld(), null);
                    layer = new Layer(base, member.getLocation(), icons[i], i + 1);
                    minimap.secondaryLayers().put(id, layer);
                    plugin.minimap().packetSender().spawnLayer(viewer, base);
                }
                SkinHead head = plugin.avatars().head(owner);
                // Heads are compared by reference, so the renderer is rebuilt only when the avatar
                // service returns a different head object. With no head, the numbered marker is
                // used.
                if (head != layer.head) {
                    layer.head = head;
                    layer.setRenderer(new MinimapIconRenderer(head == null ? icons[i] : head.icon("party_" + (i + 1))));
                }
                layer.sample(member.getLocation(), viewer.getWorld().getGameTime());
                minimap.updateSecondaryLayer(plugin.minimap(), id);
            }
            // Iterates over a copy of the keys so entries can be removed from the live map inside
            // the loop.
            for (String id : List.copyOf(minimap.secondaryLayers().keySet()))
                if (id.startsWith(PREFIX) && !active.contains(id)) {
                    SecondaryMinimapLayer removed = minimap.secondaryLayers().remove(id);
                    if (removed != null)
                        plugin.minimap().packetSender().despawnLayer(viewer, removed.getBaseLayer());
                }
        }
    }

    /**
     * A minimap layer for one party member. It remembers the last two sampled positions and the
     * slot number it was built for.
     */
    public static final class Layer extends SecondaryMinimapLayer {
        public final int index;
        public double x;
        public double z;
        /**
         * x and z hold the latest exact coordinates, and previousX and previousZ hold those from
         * the tick before. The two pairs are equal whenever the last sample snapped.
         */
        public double previousX;
        public double previousZ;
        /**
         * Game tick of the last sample. The start value makes the first sample snap, unless that
         * tick is Long.MIN_VALUE + 1.
         */
        private long tick = Long.MIN_VALUE;
        public SkinHead head;

        Layer(MinimapLayer base, Location location, MinimapIcon icon, int index) {
            super(base, new MinimapIconRenderer(icon), true, true, location.getWorld(), location.getBlockX(),
                    location.getBlockZ(), 0.08F);
            this.index = index;
            previousX = x = location.getX();
            previousZ = z = location.getZ();
        }

        void sample(Location location, long tick) {
            // Only a new tick moves the current position into previous; a repeat sample in the
            // same tick just overwrites the current one.
            if (this.tick != tick) {
                previousX = x;
                previousZ = z;
            }
            x = location.getX();
            z = location.getZ();
            // Snaps previous to current when the ticks are not consecutive or the member moved
            // more than 8 blocks. For example, (0,0) to (3,4) is 5 and keeps the pair, while (0,0)
            // to (20,0) is 20 and collapses it to (20,0).
            if (tick - this.tick != 1 || Math.hypot(x - previousX, z - previousZ) > 8) {
                previousX = x;
                previousZ = z;
            }
            this.tick = tick;
            setPositionX(location.getBlockX());
            setPositionZ(location.getBlockZ());
        }
    }
}
