// Stand-in for the Paper server's internals (net.minecraft, Spigot-mapped 1.17), written from DalsalioHUD's calls.
package net.minecraft.network.syncher;

import java.util.LinkedHashMap;
import java.util.Map;

/** The watched values of an entity; the stand-in names them instead of using typed slots. */
public class DataWatcher {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Map<String, Object> values() {
        return Map.copyOf(values);
    }
}
