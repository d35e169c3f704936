/*
 * Holds the block-to-map-colour overrides read from config, keyed by block state. load builds a
 * fresh immutable map and swaps it into the shared instance in one volatile write, so readers see
 * either the old set or the new one, never a half-filled one.
 */
package sk.dalsalio.minimap.config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.material.MaterialMapColor;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.craftbukkit.v1_17_R1.util.CraftMagicNumbers;

/** Map colours that replace a block's own on the minimap (block-colors: MATERIAL: map color id 1-61). */
public class BlockConfig {
    /**
     * Empty until load runs.
     */
    private static volatile BlockConfig instance = new BlockConfig(Map.of());

    private final Map<IBlockData, MaterialMapColor> resolvedOverrides;

    private BlockConfig(Map<IBlockData, MaterialMapColor> resolvedOverrides) {
        this.resolvedOverrides = resolvedOverrides;
    }

    public static BlockConfig instance() {
        return instance;
    }

    /** Resolves the block-colors section; entries naming no block or no map colour are skipped with a warning. */
    public static void load(ConfigurationSection section, Logger logger) {
        Map<IBlockData, MaterialMapColor> overrides = new HashMap<>();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Block block;
                try {
                    // Names are trimmed and upper-cased, so " stone " becomes STONE; an unknown
                    // name throws and is turned into null.
                    block = CraftMagicNumbers.getBlock(Material.valueOf(key.trim().toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException exception) {
                    block = null;
                }
                // A missing or non-integer value reads as -1. Ids of 0, and ids at or past the
                // array length, are rejected.
                int id = section.getInt(key, -1);
                MaterialMapColor color = id > 0 && id < MaterialMapColor.a.length ? MaterialMapColor.a[id] : null;
                if (block == null || color == null) {
                    logger.warning("Ignoring minimap block colour " + key + ": " + section.get(key));
                    continue;
                }
                // Keyed by the block's default state. A later entry for the same block replaces an
                // earlier one.
                overrides.put(block.getBlockData(), color);
            }
        }
        instance = new BlockConfig(Map.copyOf(overrides));
    }

    public Map<IBlockData, MaterialMapColor> getResolvedOverrides() {
        return resolvedOverrides;
    }
}
