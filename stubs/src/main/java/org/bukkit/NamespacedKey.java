// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !VALID_NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !VALID_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
        // Bukkit rejects a key whose full text is 256 characters or more; this check lets exactly
        // 256 through.
        if (toString().length() > 256) {
            throw new IllegalArgumentException("NamespacedKey must be less than 256 characters");
        }
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    @Override
    public int hashCode() {
        return 47 * (47 * 5 + namespace.hashCode()) + key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NamespacedKey other)) {
            return false;
        }
        return namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    public static NamespacedKey fromString(String string, Plugin defaultNamespace) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Input string must not be empty or null");
        }
        String[] components = string.split(":", 3);
        if (components.length > 2) {
            return null;
        }
        String key = components.length == 2 ? components[1] : "";
        if (components.length == 1) {
            String value = components[0];
            if (value.isEmpty() || !VALID_KEY.matcher(value).matches()) {
                return null;
            }
            return defaultNamespace != null ? new NamespacedKey(defaultNamespace, value) : minecraft(value);
        } else if (!VALID_KEY.matcher(key).matches()) {
            return null;
        }
        String namespace = components[0];
        if (namespace.isEmpty()) {
            return defaultNamespace != null ? new NamespacedKey(defaultNamespace, key) : minecraft(key);
        }
        if (!VALID_NAMESPACE.matcher(namespace).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    public static NamespacedKey fromString(String key) {
        return fromString(key, null);
    }
}
