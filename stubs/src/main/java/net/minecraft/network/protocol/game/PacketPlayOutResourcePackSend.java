// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;

public class PacketPlayOutResourcePackSend implements Packet<PacketListenerPlayOut> {
    private final String a;
    private final String b;
    private final boolean c;
    private final IChatBaseComponent d;

    public PacketPlayOutResourcePackSend(String url, String hash, boolean required, IChatBaseComponent prompt) {
        if (hash.length() > 40) {
            throw new IllegalArgumentException("Hash is too long (max 40, was " + hash.length() + ")");
        }
        this.a = url;
        this.b = hash;
        this.c = required;
        this.d = prompt;
    }

    /** getUrl */
    public String b() {
        return a;
    }

    /** getHash */
    public String c() {
        return b;
    }

    /** isRequired */
    public boolean d() {
        return c;
    }

    /** getPrompt */
    public IChatBaseComponent e() {
        return d;
    }
}
