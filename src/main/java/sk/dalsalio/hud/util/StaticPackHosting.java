package sk.dalsalio.hud.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import sk.dalsalio.hud.DalsalioHUD;

/** Packs exported to hosting-export/ and uploaded to the web folder named by resource-pack.static-url. */
public final class StaticPackHosting {
    private StaticPackHosting() { }

    public static boolean enabled(DalsalioHUD hud) {
        // A blank value disables static hosting.
        return !hud.cfg().getString("resource-pack.static-url", "").isBlank();
    }

    /** The web folder's URL without a trailing slash; packs live below it at /generated/<sha1>.zip. */
    public static String base(DalsalioHUD hud) throws IOException {
        String value = hud.cfg().getString("resource-pack.static-url", "").trim();
        try {
            URI uri = new URI(value);
            // Unlike the local origin, a path is allowed here. A URI that changes under
            // normalize() contains "." or ".." segments and is rejected, as is any backslash.
            if (!HostingOrigin.web(uri) || !uri.normalize().equals(uri) || value.contains("\\")) {
                throw new IllegalArgumentException();
            }
        } catch (URISyntaxException | IllegalArgumentException invalid) {
            throw new IOException("resource-pack.static-url must be the http:// or https:// URL of the web folder "
                    + "holding hosting-export/, without credentials, query, fragment or dot segments.");
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }
}
