// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.service.instruction;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.config.quest.QuestPackage;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.instruction.section.SectionInstruction;
import org.bukkit.configuration.ConfigurationSection;

public interface Instructions {
    Instruction create(QuestPackage pack, String instruction) throws QuestException;

    Instruction createForArgument(QuestPackage pack, String argument) throws QuestException;

    SectionInstruction createSection(QuestPackage pack, ConfigurationSection section) throws QuestException;
}
