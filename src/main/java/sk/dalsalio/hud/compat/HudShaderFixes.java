/*
 * Patches shader source text by inserting, after a known branch line, a block compiled only under
 * ENO_LEGACY_GPS that moves matching positions outside the clip volume.
 */
package sk.dalsalio.hud.compat;

import java.io.IOException;

public final class HudShaderFixes {
    private static final String MARKER = "// ENO_HUD_SHADOW_FIX_V1";
    private static final String BRANCH = "if (id > 99.0 && id < 500.0 && Color.a != 0.0) {";

    private HudShaderFixes() {
    }

    public static String legacyHudShadows(String fsh) throws IOException {
        // The marker makes patching idempotent; source without the branch raises IOException;
        // replace patches every occurrence of the branch.
        if (fsh.contains(MARKER)) return fsh;
        if (!fsh.contains(BRANCH)) {
            throw new IOException("HUD shader has no encoded layout branch; cannot safely update legacy HUD shadows");
        }
        return fsh.replace(BRANCH, BRANCH + "\n#ifdef ENO_LEGACY_GPS\n"
                + "    " + MARKER + "\n"
                + "    // Reject the native shadow pass only for our encoded HUD glyphs.\n"
                + "    if (fract(Position.z + 0.001) < 0.02) {\n"
                + "        gl_Position = vec4(2.0, 2.0, 2.0, 1.0);\n"
                + "        return;\n"
                + "    }\n"
                + "#endif\n");
    }
}
