// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft;

public class ResourceKeyInvalidException extends RuntimeException {
    public ResourceKeyInvalidException(String message) {
        super(message);
    }
}
