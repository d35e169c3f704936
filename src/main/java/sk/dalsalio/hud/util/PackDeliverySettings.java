/*
 * Chooses how the resource pack reaches players from the delivery mode and the server.properties
 * and config values: a server.properties URL, a config URL, or a managed mode with no URL. select
 * rejects unknown modes and the plugin-mode conflict. validate then checks the chosen single URL
 * and its optional hash before returning it as a URI.
 */
package sk.dalsalio.hud.util;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Set;

public record PackDeliverySettings(Source source, String url, String sha1) {
    public enum Source { SERVER_PROPERTIES, CONFIG_URL, MANAGED }

    /**
     * True for both URL-based sources, which deliver one fixed zip.
     */
    public boolean single() { return source != Source.MANAGED; }

    public static PackDeliverySettings select(String delivery, String serverProperty, String serverSha,
                                              String configured, String configuredSha) throws IOException {
        // Null values become empty and all inputs are trimmed; mode is matched without regard to
        // case.
        String mode = clean(delivery).toLowerCase(Locale.ROOT);
        String property = clean(serverProperty);
        String config = clean(configured);
        if (!Set.of("auto", "server-properties", "plugin").contains(mode))
            throw new IOException("resource-pack.delivery must be auto, "
                    + "server-properties or plugin. Restart after changing it.");
        if (mode.equals("plugin") && !property.isEmpty())
            throw new IOException("Two pack senders are configured: delivery=plugin "
                    + "but server.properties resource-pack is not empty. Clear that "
                    + "property and restart, or choose delivery=auto/server-properties.");
        // Explicit server-properties mode is chosen even when the property is empty, so validate
        // reports the empty URL.
        if (mode.equals("server-properties") || (mode.equals("auto") && !property.isEmpty()))
            return new PackDeliverySettings(Source.SERVER_PROPERTIES, property, clean(serverSha).toLowerCase(Locale.ROOT));
        // Reached in auto mode with no server property, and in plugin mode; an empty config URL
        // leads to MANAGED.
        if (!config.isEmpty()) return new PackDeliverySettings(Source.CONFIG_URL, config,
                clean(configuredSha).toLowerCase(Locale.ROOT));
        return new PackDeliverySettings(Source.MANAGED, "", "");
    }

    public URI validate() throws IOException {
        if (!single()) throw new IOException("This delivery mode does not use a single ZIP URL.");
        // Only SERVER_PROPERTIES can reach this with a blank URL, because CONFIG_URL is chosen
        // only when the config value is non-empty.
        if (url.isBlank()) throw new IOException("server.properties resource-pack is empty. "
                + "Upload server-pack/DalsalioHUD-pack.zip, set its direct ZIP URL and "
                + "resource-pack-sha1, then restart.");
        // An empty hash is accepted; otherwise it must be 40 lowercase hex digits, and select has
        // already lowercased it.
        if (!sha1.isEmpty() && !sha1.matches("[0-9a-f]{40}"))
            throw new IOException(source == Source.SERVER_PROPERTIES
                    ? "server.properties resource-pack-sha1 must be a 40-character SHA-1 hash from server-pack/SHA1SUMS.txt."
                    : "config.yml resource-pack.sha1 must be empty or a 40-character SHA-1 hash from server-pack/SHA1SUMS.txt.");
        return zipUrl(url);
    }

    public static URI zipUrl(String value) throws IOException {
        try { URI uri = new URI(value);
            // getPort returns -1 when no port is given, so only 0 and values above 65535 are
            // rejected. A URI with no scheme makes Set.of(...).contains(null) throw, and that is
            // caught below like the other failures.
            if (!Set.of("http", "https").contains(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getFragment() != null || uri.getPort() == 0 || uri.getPort() > 65_535
                    || !uri.normalize().equals(uri) || value.contains("\\"))
                throw new IllegalArgumentException();
            return uri;
        }
        catch (Exception invalid) { throw new IOException("Use a complete http:// "
                + "or https:// direct ZIP download URL, without credentials, "
                + "fragments or dot segments. A web folder belongs in "
                + "resource-pack.static-url instead."); }
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
