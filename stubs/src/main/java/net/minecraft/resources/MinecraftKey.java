// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.resources;

import net.minecraft.ResourceKeyInvalidException;

public class MinecraftKey implements Comparable<MinecraftKey> {
    protected final String namespace;
    protected final String path;

    public MinecraftKey(String namespace, String path) {
        this.namespace = namespace == null || namespace.isEmpty() ? "minecraft" : namespace;
        this.path = path;
        if (!this.namespace.chars().allMatch(c -> validChar((char) c, false))) {
            throw new ResourceKeyInvalidException("Non [a-z0-9_.-] character in namespace of location: " + this.namespace + ":" + path);
        }
        if (!path.chars().allMatch(c -> validChar((char) c, true))) {
            throw new ResourceKeyInvalidException("Non [a-z0-9/._-] character in path of location: " + this.namespace + ":" + path);
        }
    }

    public MinecraftKey(String key) {
        this(key.indexOf(':') < 0 ? "minecraft" : key.substring(0, key.indexOf(':')),
                key.substring(key.indexOf(':') + 1));
    }

    private static boolean validChar(char c, boolean path) {
        return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.' || path && c == '/';
    }

    public String getKey() {
        return path;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MinecraftKey key && namespace.equals(key.namespace) && path.equals(key.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(MinecraftKey o) {
        int result = path.compareTo(o.path);
        return result != 0 ? result : namespace.compareTo(o.namespace);
    }
}
