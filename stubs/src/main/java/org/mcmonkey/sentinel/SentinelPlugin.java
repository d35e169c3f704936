// Stand-in for the Sentinel plug-in (org.mcmonkey.sentinel), written from DalsalioHUD's calls.
package org.mcmonkey.sentinel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.npc.CitizensNPC;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.mcmonkey.sentinel.targeting.SentinelTargetList;

/** Gives Citizens NPCs the {@link SentinelTrait}; targets and ignores are kept in plugins/Sentinel/npcs.yml. */
public final class SentinelPlugin extends JavaPlugin {
    private YamlConfiguration saved;

    @Override
    public void onEnable() {
        // Targets and ignores persist here in this plug-in's own npcs.yml, whereas the real
        // Sentinel trait is saved with the Citizens NPC data.
        File data = new File(getDataFolder(), "npcs.yml");
        saved = YamlConfiguration.loadConfiguration(data);
        for (String id : saved.getKeys(false)) {
            if (CitizensAPI.getNPCRegistry().getById(Integer.parseInt(id)) instanceof CitizensNPC npc) {
                SentinelTrait trait = new SentinelTrait();
                trait.allTargets.targets.addAll(saved.getStringList(id + ".targets"));
                trait.allIgnores.targets.addAll(saved.getStringList(id + ".ignores"));
                npc.addTrait(trait);
            }
        }
        getCommand("sentinel").setExecutor((sender, command, label, args) -> {
            if (args.length < 2) return false;
            if (!(CitizensAPI.getNPCRegistry().getById(Integer.parseInt(args[1])) instanceof CitizensNPC npc)) {
                sender.sendMessage("No NPC with id " + args[1]);
                return true;
            }
            SentinelTrait trait = npc.getTraitNullable(SentinelTrait.class);
            if (trait == null) npc.addTrait(trait = new SentinelTrait());
            String action = args[0].toLowerCase(Locale.ROOT);
            SentinelTargetList list = action.endsWith("ignore") ? trait.allIgnores : trait.allTargets;
            if (!action.equals("info")) {
                if (args.length < 3 || !action.matches("(add|remove)(target|ignore)")) return false;
                if (action.startsWith("add")) list.targets.add(args[2].toLowerCase(Locale.ROOT));
                else list.targets.remove(args[2].toLowerCase(Locale.ROOT));
                saved.set(args[1] + ".targets", new ArrayList<>(trait.allTargets.targets));
                saved.set(args[1] + ".ignores", new ArrayList<>(trait.allIgnores.targets));
                try {
                    saved.save(data);
                } catch (IOException e) {
                    getLogger().warning("Cannot save " + data + ": " + e.getMessage());
                }
            }
            sender.sendMessage("NPC #" + npc.getId() + " " + npc.getName() + " targets " + trait.allTargets.targets
                    + ", ignores " + trait.allIgnores.targets);
            return true;
        });
    }
}
