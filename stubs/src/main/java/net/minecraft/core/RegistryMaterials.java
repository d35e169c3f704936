// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.MinecraftKey;

public class RegistryMaterials<T> extends IRegistry<T> {
    private final Map<MinecraftKey, T> byKey = new HashMap<>();
    private final Map<T, MinecraftKey> keys = new IdentityHashMap<>();
    private final Map<Integer, T> byId = new HashMap<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    /**
     * Stores null keys and values; the server's registry rejects them with a null check.
     */
    public <V extends T> V a(int id, MinecraftKey key, V value) {
        byKey.put(key, value);
        keys.put(value, key);
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    @Override
    public MinecraftKey getKey(T value) {
        return keys.get(value);
    }

    @Override
    public T get(MinecraftKey key) {
        return byKey.get(key);
    }

    @Override
    public int getId(T value) {
        return ids.getOrDefault(value, -1);
    }

    @Override
    public T fromId(int id) {
        return byId.get(id);
    }
}
