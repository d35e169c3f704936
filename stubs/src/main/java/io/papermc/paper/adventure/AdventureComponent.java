// Stand-in for the Paper server's internals (io.papermc.paper.adventure), written from DalsalioHUD's calls.
package io.papermc.paper.adventure;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.chat.IChatBaseComponent;

/** A vanilla component that carries an Adventure component unchanged. */
public final class AdventureComponent implements IChatBaseComponent {
    final Component adventure;

    public AdventureComponent(Component adventure) {
        this.adventure = adventure;
    }

    public Component adventure$component() {
        return adventure;
    }

    @Override
    public String getString() {
        return PlainTextComponentSerializer.plainText().serialize(adventure);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdventureComponent other && adventure.equals(other.adventure);
    }

    @Override
    public int hashCode() {
        return adventure.hashCode();
    }

    @Override
    public String toString() {
        return adventure.toString();
    }
}
