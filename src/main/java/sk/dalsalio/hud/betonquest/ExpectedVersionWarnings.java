/*
 * Wraps a java.util.logging Logger's filter so that specific BetonQuest compatibility-policy
 * warnings are dropped when the server version is lower than the version the message names.
 * install() closes an earlier instance on the same logger, and the constructor chains onto the
 * current filter, consulting it first. close() turns filtering off and restores the earlier filter
 * only if this one is still in place.
 */
package sk.dalsalio.hud.betonquest;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Hides BetonQuest's version-policy warnings when the server version is below the required one.
 */
public final class ExpectedVersionWarnings implements Filter, AutoCloseable {
    private final Logger logger;
    private final Filter previous;
    private final String serverVersion;

    /**
     * Volatile so that a close() on one thread is seen by records logged on other threads.
     */
    private volatile boolean active = true;

    private ExpectedVersionWarnings(Logger logger, String serverVersion) {
        this.logger = logger;
        this.previous = logger.getFilter();
        this.serverVersion = serverVersion;
        logger.setFilter(this);
    }

    public static ExpectedVersionWarnings install(Logger logger, String serverVersion) {
        // Closing first restores the older filter, so the new instance captures that filter as
        // previous instead of chaining onto a disabled instance.
        if (logger.getFilter() instanceof ExpectedVersionWarnings installed) {
            installed.close();
        }
        return new ExpectedVersionWarnings(logger, serverVersion);
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        if (previous != null && !previous.isLoggable(record)) return false;
        // Only WARNING records without a throwable from the logger named BetonQuest reach the
        // message check.
        if (!active || record.getThrown() != null || !Level.WARNING.equals(record.getLevel())) return true;
        if (!"BetonQuest".equals(record.getLoggerName())) return true;
        for (String required : new String[] { "1.20.6", "1.21.4", "1.21.8" }) {
            String expected = "Integration provided by 'BetonQuest' is not compatible due to policy: Minecraft version '"
                    + required + "' and above is required.";
            if (expected.equals(record.getMessage()) && below(serverVersion, required)) return false;
        }
        return true;
    }

    static boolean below(String serverVersion, String requiredVersion) {
        // Only "a.b" or "a.b.c" digit versions are compared; anything else, or a part too large
        // for int, keeps the message. For example, "1.21.1" against "1.21.4" gives 1 < 4, which is
        // true, while "1.21" against "1.21.0" gives false.
        if (serverVersion == null || !serverVersion.matches("[0-9]+\\.[0-9]+(?:\\.[0-9]+)?")) return false;
        try {
            String[] server = serverVersion.split("\\.");
            String[] required = requiredVersion.split("\\.");
            for (int index = 0; index < 3; index++) {
                int serverPart = index < server.length ? Integer.parseInt(server[index]) : 0;
                int requiredPart = index < required.length ? Integer.parseInt(required[index]) : 0;
                if (serverPart != requiredPart) return serverPart < requiredPart;
            }
            return false;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    @Override
    public void close() {
        active = false;
        // If another filter has replaced this one, it is left alone; active = false still makes
        // this instance pass every record.
        if (logger.getFilter() == this) logger.setFilter(previous);
    }
}
