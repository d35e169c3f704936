package sk.dalsalio.hud.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.DalsalioHUD;

/**
 * Resolves the effective resource pack hash, URL and ZIP location.
 */
public final class ResourcePackUtil {

    private ResourcePackUtil() {
    }

    /**
     * Resolves the effective SHA-1 hash for the resource pack.
     * Order: config override -> computed from ZIP -> null.
     * Returns null if hash is disabled ("disabled", "off", "-").
     */
    public static byte[] resolveHash(DalsalioHUD plugin, FileConfiguration cfg) {
        // A missing key reads as empty and falls through to the computed hash.
        String configSha1 = cfg.getString("resource-pack.sha1", "").trim();

        // Disabled sentinel -- intentionally disables hash verification.
        if ("disabled".equalsIgnoreCase(configSha1) || "off".equalsIgnoreCase(configSha1)
                || "-".equals(configSha1)) {
            return null;
        }

        // Fixed external hash.
        if (!configSha1.isEmpty()) {
            // A value that does not reduce to exactly 40 hex digits is ignored, and the hash is
            // computed from the ZIP instead.
            byte[] parsed = parseHex(configSha1);
            if (parsed != null) return parsed;
        }

        // Compute from ZIP file.
        File zip = resolveZip(plugin, cfg);
        if (zip != null && zip.exists()) {
            try (FileInputStream in = new FileInputStream(zip)) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] buf = new byte[8192];
                int read;
                // read returns 0 only for an empty buffer; the loop ends at -1 on end of file.
                while ((read = in.read(buf)) > 0) {
                    md.update(buf, 0, read);
                }
                return md.digest();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Resolves the effective download URL for the resource pack.
     * Returns null if no URL is configured.
     */
    public static String resolveUrl(DalsalioHUD plugin, Player player) {
        // A stored player URL is used only when allowed and a player is given. A blank one falls
        // back to the config URL.
        if (plugin.cfg().getBoolean("resource-pack.allow-player-url", false) && player != null) {
            String playerUrl = plugin.storage().getPackUrl(player.getUniqueId());
            if (playerUrl != null && !playerUrl.isBlank()) return playerUrl;
        }
        String url = plugin.cfg().getString("resource-pack.url", "").trim();
        return url.isEmpty() ? null : url;
    }

    /**
     * Resolves the ZIP file path, respecting both default and custom paths.
     * Handles {version} placeholder in custom paths.
     */
    public static File resolveZip(DalsalioHUD plugin, FileConfiguration cfg) {
        String version = plugin.getDescription().getVersion();
        String zipPath = cfg.getString("copy-resource-pack.zip-path");

        // Relative to the plugins folder, the data folder's parent. {version} is replaced in
        // custom paths too.
        if (zipPath == null || zipPath.isBlank()) {
            zipPath = "DalsalioHUD/DalsalioHUD-pack-" + version + ".zip";
        }

        zipPath = zipPath.replace("{version}", version);
        return new File(plugin.getDataFolder().getParentFile(), zipPath);
    }

    private static byte[] parseHex(String hex) {
        // Every non-hex character is stripped first, so separators such as colons or spaces are
        // accepted.
        String clean = hex.replaceAll("[^0-9a-fA-F]", "");
        if (clean.length() != 40) return null; // SHA-1 = exactly 20 bytes = 40 hex chars
        byte[] bytes = new byte[20];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(clean.charAt(i * 2), 16);
            int lo = Character.digit(clean.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) return null;
            // E.g. "a7" gives 10 * 16 + 7 = 167, stored as byte -89.
            bytes[i] = (byte) ((hi << 4) + lo);
        }
        return bytes;
    }
}
