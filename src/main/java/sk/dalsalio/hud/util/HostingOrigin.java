package sk.dalsalio.hud.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;

/** Validates the base URL of the local pack host: an http(s) origin, returned without a trailing slash. */
public final class HostingOrigin {
    private HostingOrigin() { }

    public static String parse(String url) {
        String value = url == null ? "" : url.trim();
        try {
            URI uri = new URI(value);
            // The path may only be empty or a single "/".
            if (!web(uri) || !(uri.getRawPath() == null || uri.getRawPath().isEmpty() || uri.getRawPath().equals("/"))) {
                throw new IllegalArgumentException();
            }
            return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
        } catch (URISyntaxException | IllegalArgumentException invalid) {
            throw new IllegalArgumentException("Set resource-pack.local.base-url to the public http:// or https:// "
                    + "origin of the pack host (for example http://play.example.com:25599), without a path, "
                    + "credentials, query or fragment. Current value: \"" + value + "\"");
        }
    }

    /** An http(s) URL with a host and a valid port, without credentials, query or fragment. */
    static boolean web(URI uri) {
        return uri.getScheme() != null && Set.of("http", "https").contains(uri.getScheme().toLowerCase(Locale.ROOT))
                && uri.getHost() != null && uri.getUserInfo() == null && uri.getPort() != 0 && uri.getPort() <= 65_535
                && uri.getRawQuery() == null && uri.getRawFragment() == null;
    }
}
