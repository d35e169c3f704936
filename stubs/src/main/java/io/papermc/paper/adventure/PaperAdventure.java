// Stand-in for the Paper server's internals (io.papermc.paper.adventure), written from DalsalioHUD's calls.
package io.papermc.paper.adventure;

import net.kyori.adventure.text.Component;
import net.minecraft.network.chat.IChatBaseComponent;

public final class PaperAdventure {
    private PaperAdventure() {
    }

    public static IChatBaseComponent asVanilla(Component component) {
        return component == null ? null : new AdventureComponent(component);
    }

    /**
     * A component that did not come from asVanilla is read back as plain text here, dropping its
     * style and children, unlike Paper, which converts the whole component.
     */
    public static Component asAdventure(IChatBaseComponent component) {
        if (component == null) {
            return Component.empty();
        }
        return component instanceof AdventureComponent adventure ? adventure.adventure : Component.text(component.getString());
    }
}
