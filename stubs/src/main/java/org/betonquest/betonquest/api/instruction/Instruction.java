// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.instruction;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.config.quest.QuestPackage;
import org.betonquest.betonquest.api.instruction.chain.ArgumentChain;
import org.betonquest.betonquest.api.instruction.chain.NumberArgumentChain;
import org.bukkit.Location;

public interface Instruction {
    QuestPackage getPackage();

    String current();

    String nextElement() throws QuestException;

    List<String> getValueParts();

    ArgumentChain<String> string();

    NumberArgumentChain number();

    ArgumentChain<Location> location();

    ArgumentChain<Boolean> bool();

    ArgumentChain<Component> component();
}
