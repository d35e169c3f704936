// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.chat;

public class ChatComponentText implements IChatBaseComponent {
    private final String text;

    public ChatComponentText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the text; the server's component also compares siblings and style.
        return o instanceof ChatComponentText other && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return "TextComponent{text='" + text + "', siblings=[]}";
    }
}
