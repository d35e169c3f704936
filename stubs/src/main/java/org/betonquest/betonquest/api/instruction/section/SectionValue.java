// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest.api.instruction.section;

import org.betonquest.betonquest.api.instruction.chain.ArgumentChain;
import org.betonquest.betonquest.api.text.Text;

public interface SectionValue {
    ArgumentChain<Text> translationSection();
}
