// Stand-in for the ViaVersion API (com.viaversion.viaversion.api.protocol.version), written from DalsalioHUD's calls
// (minimap/listener/VersionedResourcePackDispatcher reads a client's version name).
package com.viaversion.viaversion.api.protocol.version;

import java.util.Map;

/** The client versions the stand-in knows: 1.17.1, 1.20, 1.21 and the server's own 26.2. */
public final class ProtocolVersion {
    private static final Map<Integer, ProtocolVersion> VERSIONS = Map.of(756, new ProtocolVersion("1.17.1"),
            763, new ProtocolVersion("1.20"), 767, new ProtocolVersion("1.21"), 776, new ProtocolVersion("26.2"));

    private final String name;

    private ProtocolVersion(String name) {
        this.name = name;
    }

    /** The version speaking the protocol, or null when the stand-in does not know it. */
    public static ProtocolVersion getProtocol(int version) {
        // An unlisted protocol gives null in this stub, unlike ViaVersion, which returns an
        // unknown-version object.
        return VERSIONS.get(version);
    }

    public String getName() {
        return name;
    }
}
