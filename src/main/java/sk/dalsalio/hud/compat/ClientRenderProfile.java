/*
 * Maps a version string or a protocol number to an immutable profile of version, protocol and
 * resource format. The data comes from a bundled table read once when the class loads. Feature
 * checks compare the format's major number against fixed thresholds. key and sameResources group
 * clients that can share one pack. A protocol missing from the table yields format -1, which the
 * checks treat as unsupported.
 */
package sk.dalsalio.hud.compat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.bukkit.Bukkit;

/**
 * A client's Minecraft version, protocol and the resource format its pack needs. Versions and formats come from the
 * table PackProfile reads ({@code <version>=<major>[.<minor>]}); its {@code protocol.<version>=<protocol>} rows map
 * ViaVersion protocols back to a version.
 */
public final class ClientRenderProfile {
    private static final String PROTOCOL = "protocol.";
    private static final Map<String, int[]> FORMATS = new HashMap<>();
    private static final Map<String, Integer> PROTOCOLS = new HashMap<>();

    static {
        Properties values = new Properties();
        try (var input = ClientRenderProfile.class.getResourceAsStream("/compat/pack-formats.properties")) {
            // Without the table the class fails to initialise, and every later use of it fails
            // too.
            if (input == null) {
                throw new IllegalStateException("Missing resource profiles");
            }
            values.load(input);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        for (String key : values.stringPropertyNames()) {
            String value = values.getProperty(key).trim();
            if (key.startsWith(PROTOCOL)) {
                PROTOCOLS.put(key.substring(PROTOCOL.length()), Integer.parseInt(value));
                continue;
            }
            // A value without a minor part counts as minor 0: 46 becomes {46, 0} and 69.1 becomes
            // {69, 1}.
            String[] parts = value.split("\\.", 2);
            FORMATS.put(key, new int[]{Integer.parseInt(parts[0]), parts.length == 2 ? Integer.parseInt(parts[1]) : 0});
        }
    }

    private final String minecraft;
    private final int protocol;
    private final int major;
    private final int minor;

    private ClientRenderProfile(String minecraft, int protocol, int major, int minor) {
        this.minecraft = minecraft;
        this.protocol = protocol;
        this.major = major;
        this.minor = minor;
    }

    public static ClientRenderProfile nativeProfile() {
        // Without a running server a fixed version is used, and it too must be in the table.
        return minecraft(Bukkit.getServer() == null ? "26.2" : Bukkit.getMinecraftVersion());
    }

    public static ClientRenderProfile minecraft(String version) {
        int[] format = FORMATS.get(version);
        if (format == null) {
            throw new IllegalArgumentException("Unknown Minecraft resource profile: " + version);
        }
        // A version with no protocol row gets protocol -1 but keeps a real format.
        return new ClientRenderProfile(version, PROTOCOLS.getOrDefault(version, -1), format[0], format[1]);
    }

    /** The newest known version speaking this protocol, or an unsupported profile. */
    public static ClientRenderProfile protocol(int protocol) {
        String found = null;
        for (var entry : PROTOCOLS.entrySet()) {
            // Only versions that also have a format row are eligible; among those sharing the
            // protocol, the highest version wins.
            if (entry.getValue() == protocol && FORMATS.containsKey(entry.getKey())
                    && (found == null || compare(entry.getKey(), found) > 0)) {
                found = entry.getKey();
            }
        }
        if (found == null) {
            // Major and minor -1 make supported false and key return unsupported.
            return new ClientRenderProfile("unknown", protocol, -1, -1);
        }
        int[] format = FORMATS.get(found);
        return new ClientRenderProfile(found, protocol, format[0], format[1]);
    }

    private static int compare(String first, String second) {
        // Compares segment by segment as integers, padding the shorter list with 0: 1.21.10 beats
        // 1.21.9, and 1.21 equals 1.21.0.
        String[] a = first.split("\\."), b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int left = i < a.length ? Integer.parseInt(a[i]) : 0, right = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (left != right) return Integer.compare(left, right);
        }
        return 0;
    }

    /** Identifies the resources: clients with the same key receive the same pack. */
    public String key() {
        return supported() ? major + "." + minor : "unsupported";
    }

    public String minecraft() {
        return minecraft;
    }

    public int protocol() {
        return protocol;
    }

    public int resourceMajor() {
        return major;
    }

    public int resourceMinor() {
        return minor;
    }

    /**
     * Unsupported profiles also count as legacyTerrain and not as itemModel, since -1 is below
     * both thresholds.
     */
    public boolean supported() {
        return major >= 0;
    }

    /** Clients before 1.21.4 (format 46) get the flat terrain, head and marker fallbacks. */
    public boolean legacyTerrain() {
        return major < 46;
    }

    /** Camera uniforms for the terrain shaders exist from format 63. */
    public boolean cameraTerrain() {
        return major >= 63;
    }

    /** Item model definitions exist from format 46; older clients use custom model data overrides. */
    public boolean itemModel() {
        return major >= 46;
    }

    public boolean sameResources(ClientRenderProfile other) {
        // Two unsupported profiles never match, even though their keys are equal.
        return supported() && other.supported() && major == other.major && minor == other.minor;
    }

    @Override
    public boolean equals(Object other) {
        // Version and protocol are compared too, so two versions sharing a format are unequal yet
        // have the same resources.
        return other instanceof ClientRenderProfile profile && minecraft.equals(profile.minecraft)
                && protocol == profile.protocol && major == profile.major && minor == profile.minor;
    }

    @Override
    public int hashCode() {
        return Objects.hash(minecraft, protocol, major, minor);
    }

    @Override
    public String toString() {
        return "Minecraft " + minecraft + " (protocol " + protocol + ", resources " + key() + ")";
    }
}
