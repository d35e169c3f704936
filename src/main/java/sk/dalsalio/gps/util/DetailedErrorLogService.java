/*
 * Copies log records at WARNING or above that concern this code into logs/errors.log under the
 * plugin data folder. install attaches one handler to the JVM root logger, so records from every
 * logger reach it. The filter keeps only relevant records, the formatter adds timestamp, level,
 * logger and thread, and the handler appends each record to the file. uninstall detaches it, after
 * which install can attach a new one.
 */
package sk.dalsalio.gps.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import sk.dalsalio.gps.DalsalioGpsPlugin;

public final class DetailedErrorLogService {
    private final DalsalioGpsPlugin plugin;
    private Handler handler;

    public DetailedErrorLogService(DalsalioGpsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Repeated calls do nothing while a handler is installed; if creating the file fails, the
     * constructor throws before assignment, so handler stays null and the warning is the only
     * trace.
     */
    public void install() {
        if (handler != null) {
            return;
        }
        try {
            File folder = new File(plugin.getDataFolder(), "logs");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File target = new File(folder, "errors.log");
            handler = new AppendFileHandler(target);
            handler.setLevel(Level.ALL);
            handler.setFilter(new PluginErrorFilter());
            handler.setFormatter(new ErrorFormatter());
            Logger.getLogger("").addHandler(handler);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to initialize detailed error log file: " + ex.getMessage());
        }
    }

    public void uninstall() {
        if (handler == null) {
            return;
        }
        // Detaching from the root logger and then clearing the field lets a later install attach a
        // fresh handler.
        Logger.getLogger("").removeHandler(handler);
        handler.close();
        handler = null;
    }

    private static final class PluginErrorFilter implements Filter {
        @Override
        public boolean isLoggable(LogRecord record) {
            // A record passes at WARNING or above when its logger name or raw, unformatted message
            // contains dalsaliohud in any case, or when any stack frame in its exception or cause
            // chain belongs to a class under sk.dalsalio.gps. For example, a SEVERE record from
            // another logger whose cause was thrown in sk.dalsalio.gps code is kept.
            if (record == null || record.getLevel().intValue() < Level.WARNING.intValue()) {
                return false;
            }
            String loggerName = safe(record.getLoggerName()).toLowerCase(Locale.ROOT);
            String message = safe(record.getMessage()).toLowerCase(Locale.ROOT);
            if (loggerName.contains("dalsaliohud") || message.contains("dalsaliohud")) {
                return true;
            }
            Throwable throwable = record.getThrown();
            while (throwable != null) {
                for (StackTraceElement element : throwable.getStackTrace()) {
                    if (element.getClassName().startsWith("sk.dalsalio.gps")) {
                        return true;
                    }
                }
                throwable = throwable.getCause();
            }
            return false;
        }

        private static String safe(String value) {
            return value == null ? "" : value;
        }
    }

    private static final class ErrorFormatter extends Formatter {
        /**
         * SimpleDateFormat holds mutable state; here it is only reached from publish, which is
         * synchronized.
         */
        private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        @Override
        public String format(LogRecord record) {
            StringBuilder out = new StringBuilder(512);
            out.append("[").append(fmt.format(new Date(record.getMillis()))).append("] ");
            out.append("[").append(record.getLevel().getName()).append("] ");
            out.append("[logger=").append(record.getLoggerName()).append("] ");
            out.append("[thread=").append(record.getThreadID()).append("] ");
            // formatMessage fills in the record's parameters, unlike the raw message that the
            // filter inspects.
            out.append(formatMessage(record)).append(System.lineSeparator());
            if (record.getThrown() != null) {
                out.append(stackTrace(record.getThrown())).append(System.lineSeparator());
            }
            return out.toString();
        }

        private String stackTrace(Throwable throwable) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        }
    }

    /**
     * Keeps no open stream: each record opens, appends to and closes the file, so flush and close
     * have nothing to do and write errors are dropped.
     */
    private static final class AppendFileHandler extends Handler {
        private final File file;

        private AppendFileHandler(File file) throws IOException {
            this.file = file;
            if (!file.exists()) {
                file.createNewFile();
            }
        }

        @Override
        public synchronized void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            try {
                String out = getFormatter().format(record);
                Files.writeString(file.toPath(), out, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
