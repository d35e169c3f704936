/*
 * Keeps a durable log of each trade in its own JSON-lines file and tracks which trades have not
 * reached a final stage. On construction it replays every .jsonl file in the directory. The first
 * line names the trade and its two players, and the last stage line decides whether the trade is
 * still open. prepare writes the starting snapshot and returns an Entry; its stage calls append
 * further lines and close the trade on COMPLETE, CANCELLED or RESOLVED. blocked refuses a player
 * who is in an open trade, and refuses everyone if any file could not be read.
 */
package sk.dalsalio.hud.trade;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

/** Synchronous append-only trade journal, one .jsonl file per trade. */
public final class TradeJournal {
    private final Path directory;
    /**
     * Maps each open trade ID to both of its participants. It is filled on startup and by prepare,
     * and emptied by terminal stages.
     */
    private final Map<UUID, Set<UUID>> unresolved = new LinkedHashMap<>();
    /**
     * Set to false when a journal file fails to parse. Nothing in the class sets it back.
     */
    private boolean healthy = true;

    public TradeJournal(Path directory) throws IOException {
        this.directory = directory;
        Files.createDirectories(directory);
        try (var files = Files.list(directory)) {
            for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".jsonl")).toList()) {
                try {
                    var lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                    // An empty file throws here because it has no first line. Like any malformed
                    // start record, it marks the journal unhealthy instead of skipping the file.
                    // I/O errors from reading are not caught and leave the constructor.
                    var start = JsonParser.parseString(lines.get(0)).getAsJsonObject();
                    UUID tradeId = UUID.fromString(start.get("id").getAsString());
                    Set<UUID> participants = Set.of(
                            UUID.fromString(start.get("left").getAsString()),
                            UUID.fromString(start.get("right").getAsString()));
                    String stage = "";
                    for (int i = 1; i < lines.size(); i++) {
                        try {
                            stage = JsonParser.parseString(lines.get(i)).getAsJsonObject().get("stage").getAsString();
                        } catch (RuntimeException parseError) {
                            // An unreadable stage line counts as REVIEW, but a later readable line
                            // still overrides it, because the last line wins.
                            stage = "REVIEW";
                        }
                    }
                    // A file with only the start line keeps the stage "" and is therefore treated
                    // as open.
                    if (!Set.of("COMPLETE", "CANCELLED", "RESOLVED").contains(stage)) unresolved.put(tradeId, participants);
                } catch (RuntimeException corrupt) {
                    healthy = false;
                }
            }
        }
    }

    public boolean blocked(UUID player) {
        // An unhealthy journal blocks every player, not only those in open trades.
        return !healthy || unresolved.values().stream().anyMatch(parties -> parties.contains(player));
    }

    public Set<UUID> pending() { return Set.copyOf(unresolved.keySet()); }
    public boolean healthy() { return healthy; }

    /** Marks an unresolved trade as resolved. It appends, never edits, prior entries. */
    public void resolve(UUID tradeId) throws IOException {
        if (!unresolved.containsKey(tradeId)) throw new IllegalArgumentException("Unknown unresolved trade ID.");
        new Entry(tradeId, directory.resolve(tradeId + ".jsonl")).stage("RESOLVED");
    }

    public Entry prepare(UUID tradeId, UUID left, UUID right, JsonObject snapshot) throws IOException {
        if (blocked(left) || blocked(right)) throw new IOException("Unresolved trade journal");
        // The caller's snapshot object is changed in place: the ID, both participants and the
        // creation time are added to it.
        snapshot.addProperty("id", tradeId.toString());
        snapshot.addProperty("left", left.toString());
        snapshot.addProperty("right", right.toString());
        snapshot.addProperty("created", System.currentTimeMillis());
        Path file = directory.resolve(tradeId + ".jsonl");
        // The pair is recorded as open before the file is written. A failed write, including
        // CREATE_NEW finding an existing file, therefore leaves both players blocked.
        unresolved.put(tradeId, Set.of(left, right));
        append(file, snapshot, true);
        var entry = new Entry(tradeId, file);
        entry.stage("PREPARED");
        return entry;
    }
    private static void append(Path file, JsonObject object, boolean create) throws IOException {
        byte[] data = (object.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE,
                create ? StandardOpenOption.CREATE_NEW : StandardOpenOption.APPEND)) {
            var buffer = ByteBuffer.wrap(data);
            while (buffer.hasRemaining()) channel.write(buffer);
            // force(true) returns only after the content and metadata reach storage, so each line
            // is durable before the caller continues.
            channel.force(true);
        }
    }

    public final class Entry implements TradeMoney.Journal {
        private final UUID id; private final Path file;
        private Entry(UUID id, Path file) { this.id = id; this.file = file; }

        @Override public void stage(String stage) throws IOException {
            var item = new JsonObject();
            item.addProperty("time", System.currentTimeMillis());
            item.addProperty("stage", stage);
            append(file, item, false);
            // Removal happens only after the append succeeds. A failed write leaves the trade
            // open.
            if (Set.of("COMPLETE", "CANCELLED", "RESOLVED").contains(stage)) unresolved.remove(id);
        }
    }
}
