// Stand-in for the MythicMobs plug-in (its mob types), written from DalsalioHUD's calls.
package io.lumine.mythic.core.mobs;

import java.util.List;

import io.lumine.mythic.api.config.MythicConfig;
import io.lumine.mythic.api.mobs.MythicMob;

import org.bukkit.configuration.ConfigurationSection;

/** A mob type: one top-level section of a plugins/MythicMobs/Mobs/*.yml file (Type, Display, Options, AITargetSelectors). */
public final class MobType implements MythicMob {
    private final String internalName;
    private final ConfigurationSection section;

    public MobType(String internalName, ConfigurationSection section) {
        this.internalName = internalName;
        this.section = section;
    }

    @Override
    public String getInternalName() {
        return internalName;
    }

    @Override
    public MythicConfig getConfig() {
        return new MythicConfig() {
            @Override
            public String getString(String field, String def) {
                return section.getString(field, def);
            }

            @Override
            public boolean getBoolean(String field, boolean def) {
                return section.getBoolean(field, def);
            }
        };
    }

    @Override
    public List<String> getAITargetSelectors() {
        return section.getStringList("AITargetSelectors");
    }
}
