package sk.dalsalio.minimap.clientside.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPosition;
import net.minecraft.core.EnumDirection;
import net.minecraft.world.entity.decoration.EntityItemFrame;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;

import sk.dalsalio.minimap.clientside.ClientsideMinimapFactory;
import sk.dalsalio.minimap.clientside.EntityHandle;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.MinimapScreenPosition;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.renderer.MinimapLayerRenderer;

/**
 * Map-item layers for legacy clients: each layer is a map id of its own, shown by two invisible clientside item
 * frames holding that map, which the pack's shader draws on screen.
 */
public class NMSClientsideMinimapFactory implements ClientsideMinimapFactory {
    // Counts down from the top of the id range, far away from the maps of the world.
    private static final AtomicInteger NEXT_ID = new AtomicInteger(Integer.MAX_VALUE);

    @Override
    public MinimapLayer createMinimapLayer(World world, MinimapLayerRenderer renderer) {
        // The first layer gets Integer.MAX_VALUE, the next MAX_VALUE - 1, and so on. The atomic
        // decrement keeps two layers created at once from sharing an id. Ids are never handed
        // back.
        int mapId = NEXT_ID.getAndDecrement();
        // Both frames hold the same map id, but each call to frame builds its own entity, so the
        // two frames have separate entity ids.
        return new MinimapLayer(mapId, frame(world, mapId), frame(world, mapId), renderer);
    }

    private static EntityHandle<EntityItemFrame> frame(World world, int mapId) {
        // The entity is only built here and is not added to the world. It exists for its packets,
        // which the sender sends with a position it sets.
        EntityItemFrame frame = new EntityItemFrame(((CraftWorld) world).getHandle(), BlockPosition.b, EnumDirection.b);
        ItemStack map = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) map.getItemMeta();
        meta.setMapId(mapId);
        map.setItemMeta(meta);
        frame.setItem(CraftItemStack.asNMSCopy(map));
        // Invisible, so the client draws only the held map and not the frame around it.
        frame.setInvisible(true);
        return new EntityHandle<>(frame);
    }

    @Override
    public Minimap createMinimap(Player holder, MinimapScreenPosition position, MinimapLayer primaryLayer,
                                 Map<String, SecondaryMinimapLayer> secondaryLayers) {
        // Null becomes an empty map. The copy keeps the caller's insertion order, which is the
        // order the secondary layers are sent in.
        return new Minimap(holder, position, primaryLayer,
                secondaryLayers == null ? new LinkedHashMap<>() : new LinkedHashMap<>(secondaryLayers));
    }
}
