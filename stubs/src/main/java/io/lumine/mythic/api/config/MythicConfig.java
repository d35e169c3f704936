// Stand-in for the MythicMobs API (io.lumine.mythic), written from DalsalioHUD's calls.
package io.lumine.mythic.api.config;

public interface MythicConfig {
    String getString(String field, String def);

    boolean getBoolean(String field, boolean def);
}
