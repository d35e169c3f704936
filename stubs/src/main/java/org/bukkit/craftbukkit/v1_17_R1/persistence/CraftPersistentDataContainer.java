// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Persistent data as a map of keys to primitive values. */
public final class CraftPersistentDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type) {
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    @Override
    public synchronized <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    public synchronized <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        // The value is only cast to the primitive class, where the real container converts it with
        // type.toPrimitive (and get uses fromPrimitive), so a type whose complex and primitive
        // classes differ throws ClassCastException here.
        values.put(key, type.getPrimitiveType().cast(value));
    }

    public synchronized void remove(NamespacedKey key) {
        values.remove(key);
    }

    public synchronized Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    public synchronized CraftPersistentDataContainer copy() {
        CraftPersistentDataContainer copy = new CraftPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public synchronized boolean equals(Object o) {
        return o instanceof CraftPersistentDataContainer other && values.equals(other.values);
    }

    @Override
    public synchronized int hashCode() {
        return values.hashCode();
    }

    @Override
    public synchronized String toString() {
        return values.toString();
    }
}
