/*
 * Proves that a pack served from a URL is byte-for-byte the ZIP produced locally. identity hashes
 * a local file into a record of its size plus SHA-1 and SHA-256 hex digests. verify downloads the
 * URL, follows a few redirects by hand, checks the ZIP signature, then hashes the body with the
 * same private loop and compares the two records. Because both paths share that loop, a local file
 * and a download are measured in the same way.
 */
package sk.dalsalio.hud.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Streams a hosted pack to prove it is the exact generated ZIP. */
public final class PackDownloadCheck {

    private PackDownloadCheck() {
    }

    public static Identity identity(Path zip) throws IOException {
        try (InputStream input = Files.newInputStream(zip)) {
            // A limit of Long.MAX_VALUE disables the size cap and a deadline of 0 disables the
            // time check, so the local file is read in full.
            return hash(input, Long.MAX_VALUE, 0L);
        }
    }

    /**
     * Reads to end of stream, counting bytes and feeding each chunk to both digests. The limit
     * caps the running total, and a positive deadline is checked only after each read returns, so
     * one stalled read is bounded by the stream's own read timeout.
     */
    private static Identity hash(InputStream input, long limit, long deadlineNanos)
            throws IOException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            long total = 0L;
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                total += read;
                // The size check runs before hashing, so an oversized body fails as soon as a
                // chunk crosses the limit rather than after the whole download.
                if (total > limit) {
                    throw new IOException("Pack download is larger than the generated ZIP (or exceeds 256 MiB). "
                            + "Use the exact server-pack/DalsalioHUD-pack.zip export.");
                }
                if (deadlineNanos > 0L && System.nanoTime() > deadlineNanos) {
                    throw new IOException("Pack download timed out. Check your host and run "
                            + "/enohud hud packcheck again.");
                }
                sha1.update(buffer, 0, read);
                sha256.update(buffer, 0, read);
            }
            return new Identity(total, HexFormat.of().formatHex(sha1.digest()),
                    HexFormat.of().formatHex(sha256.digest()));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    public static void verify(URI uri, Identity expected) throws IOException {
        // One deadline covers all redirects and the download itself.
        long deadline = System.nanoTime() + 30_000_000_000L;
        // Up to three redirects are followed, four requests in all, and a redirect on the fourth
        // request is rejected below. Redirects are handled by hand so the HTTPS-to-HTTP rule
        // applies to every hop.
        for (int redirects = 0; redirects <= 3; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/zip, application/octet-stream");
            // Asking for identity encoding keeps the body uncompressed, so the hashed bytes are
            // the stored file bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "DalsalioHUD-PackCheck/1");
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || redirects == 3) {
                        throw new IOException("Pack URL has a missing or excessive redirect. Use its direct ZIP download URL.");
                    }
                    // A relative Location is resolved against the current URI before it passes
                    // through PackDeliverySettings.zipUrl.
                    URI redirected = PackDeliverySettings.zipUrl(uri.resolve(location).toString());
                    if (uri.getScheme().equals("https")
                            && !redirected.getScheme().equals("https")) {
                        throw new IOException("Pack URL redirects from HTTPS to HTTP. Use a direct HTTPS ZIP URL.");
                    }
                    if (System.nanoTime() > deadline) {
                        throw new IOException("Pack URL redirects timed out.");
                    }
                    uri = redirected;
                } else if (status == 200) {
                    long length = connection.getContentLengthLong();
                    // 256 MiB upper bound
                    long generatedLimit = Math.min(expected.bytes(), 268435456L);
                    if (length > generatedLimit) {
                        throw new IOException("Pack URL returns a different-sized file. Upload the current "
                                + "server-pack/DalsalioHUD-pack.zip.");
                    }
                    try (PushbackInputStream input = new PushbackInputStream(
                            connection.getInputStream(), 4)) {
                        // A ZIP with entries starts with the bytes P, K, 3, 4, which rejects HTML
                        // sign-in pages and previews early. A stream shorter than four bytes also
                        // fails here.
                        byte[] magic = input.readNBytes(4);
                        if (magic.length != 4 || magic[0] != 'P' || magic[1] != 'K'
                                || magic[2] != 3 || magic[3] != 4) {
                            throw new IOException("Pack URL does not return a ZIP. It may be a folder, "
                                    + "sign-in page or download preview.");
                        }
                        // The signature bytes are pushed back so the hash covers the whole file,
                        // which is why the pushback buffer holds exactly 4 bytes.
                        input.unread(magic);
                        // Record equality compares the size and both digests, so a shorter body
                        // still fails here even though it passed the size cap.
                        if (!hash(input, generatedLimit, deadline).equals(expected)) {
                            throw new IOException("The hosted ZIP does not match the current combined HUD pack. "
                                    + "Upload server-pack/DalsalioHUD-pack.zip again; keep your own pack merged into that export.");
                        }
                    }
                    return;
                } else {
                    throw new IOException("Pack URL returned HTTP " + status
                            + ". Upload the generated ZIP and make it downloadable without signing in.");
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Pack URL could not be verified.");
    }

    public record Identity(long bytes, String sha1, String sha256) {
    }
}
