/*
 * Reads a resource-pack ZIP from the BetonQuest plugin's data folder, checks its pack.mcmeta and
 * its entry names, and keeps only its assets/ entries in a Snapshot whose key comes from a SHA-256
 * of the raw ZIP bytes. load checks config and plugin state before calling read, and read relies
 * on unzip to validate entries and cap sizes. merge and mergeZip fold a snapshot into spell
 * resources and fail on any shared path with different bytes. mergeZip also rewrites the pack
 * description and re-zips the entries in path order with zeroed timestamps.
 */
package sk.dalsalio.common.pack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.lib.gson.JsonElement;
import sk.dalsalio.lib.gson.JsonObject;
import sk.dalsalio.lib.gson.JsonParser;

public final class BetonQuestPack {
  public static final String FILE = "resource-pack/Dalsalio-BetonQuest.zip";

  /**
   * The key is "-betonquest-" plus the hash, or the empty string from empty(). The constructor
   * copies the entries into a TreeMap, so iteration follows sorted path order and later changes to
   * the caller's map don't show here.
   */
  public record Snapshot(String key, Map<String, byte[]> entries) {
    public Snapshot {
      entries = Collections.unmodifiableMap(new java.util.TreeMap<>(entries));
    }
    /**
     * A snapshot is present only when it has at least one entry; read throws rather than return
     * one with no assets.
     */
    public boolean present() { return !entries.isEmpty(); }
  }

  public static Snapshot empty() { return new Snapshot("", Map.of()); }

  private BetonQuestPack() {}

  /**
   * Returns empty when "resource-pack.betonquest.enabled" is false (it defaults to true), when
   * BetonQuest is missing or disabled, or when the ZIP file doesn't exist; only read can throw.
   */
  public static Snapshot load(Plugin plugin) throws IOException {
    Plugin betonQuest = Bukkit.getPluginManager().getPlugin("BetonQuest");
    if (!plugin.getConfig().getBoolean("resource-pack.betonquest.enabled", true)
        || betonQuest == null || !betonQuest.isEnabled()) return empty();
    Path source = betonQuest.getDataFolder().toPath().resolve(FILE);
    if (!Files.exists(source)) return empty();
    return read(source);
  }

  public static Snapshot read(Path source) throws IOException {
    // The compressed file is capped at 32 MiB before it is loaded into memory; unzip separately
    // caps the unpacked total at 128 MiB.
    if (Files.size(source) > 32L * 1024L * 1024L)
      throw new IOException("BetonQuest pack ZIP exceeds 32 MiB");
    byte[] whole = Files.readAllBytes(source);
    Map<String, byte[]> files = unzip(whole);
    try {
      // A missing pack.mcmeta becomes a NullPointerException here, and the RuntimeException catch
      // below wraps it, along with parse or cast errors, as "Invalid BetonQuest pack.mcmeta".
      JsonObject meta = JsonParser.parseString(new String(
          Objects.requireNonNull(files.get("pack.mcmeta")), StandardCharsets.UTF_8)).getAsJsonObject();
      if (!meta.has("pack") || meta.has("filter") || meta.has("overlays"))
        throw new IOException("BetonQuest pack needs a flat pack.mcmeta without filters/overlays");
      JsonObject pack = meta.getAsJsonObject("pack");
      // The declared range must include 88. For example, min 80 with max [88, 1] gives 88.001 ≥ 88
      // and passes, while min [88, 5] gives 88.005 > 88 and fails.
      if (!pack.has("min_format") || !pack.has("max_format") || version(pack.get("min_format")) > 88
          || version(pack.get("max_format")) < 88)
        throw new IOException("BetonQuest pack must declare support for resource format 88.0");
    } catch (IOException exception) { throw exception; }
    catch (RuntimeException exception) { throw new IOException("Invalid BetonQuest pack.mcmeta", exception); }
    // Only assets/ entries are kept, so this pack's pack.mcmeta and other top-level files are
    // dropped, and a merged pack keeps the spells pack.mcmeta.
    Map<String, byte[]> assets = new java.util.TreeMap<>();
    for (var entry : files.entrySet()) if (entry.getKey().startsWith("assets/"))
      assets.put(entry.getKey(), entry.getValue());
    if (assets.isEmpty()) throw new IOException("BetonQuest pack contains no assets");
    return new Snapshot("-betonquest-" + sha(whole), assets);
  }

  /**
   * The array form [major, minor] becomes major + minor/1000, so [88, 0] gives 88.0 and [87, 12]
   * gives 87.012; any other value is read as a double. A short or non-numeric array throws a
   * runtime exception, which read reports as an invalid pack.mcmeta.
   */
  private static double version(JsonElement value) {
    return value.isJsonArray() ? value.getAsJsonArray().get(0).getAsInt()
        + value.getAsJsonArray().get(1).getAsInt() / 1000.0 : value.getAsDouble();
  }

  /**
   * Returns 64 lowercase hex characters, so any change in the ZIP bytes gives a new snapshot key.
   * The checked algorithm exception becomes an IOException, so callers only handle one type.
   */
  private static String sha(byte[] data) throws IOException {
    try {
      return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    } catch (NoSuchAlgorithmException exception) { throw new IOException(exception); }
  }

  /**
   * Spell entries win through putIfAbsent, and the caller's map is not modified. A pack entry with
   * the same path and identical bytes is accepted silently, while differing bytes abort the whole
   * merge.
   */
  public static Map<String, byte[]> merge(Map<String, byte[]> spells, Snapshot pack) throws IOException {
    Map<String, byte[]> merged = new java.util.TreeMap<>(spells);
    for (var entry : pack.entries().entrySet()) {
      byte[] previous = merged.putIfAbsent(entry.getKey(), entry.getValue());
      if (previous != null && !java.util.Arrays.equals(previous, entry.getValue()))
        throw new IOException("BetonQuest pack conflicts with another resource: " + entry.getKey());
    }
    return merged;
  }

  public static byte[] mergeZip(byte[] spellsZip, Snapshot pack) throws IOException {
    // With no pack, the input array is returned as it is and nothing is re-zipped.
    if (!pack.present()) return spellsZip;
    Map<String, byte[]> merged = merge(unzip(spellsZip), pack);
    // Expects the spells ZIP to carry a pack.mcmeta whose JSON has a "pack" object.
    JsonObject meta = JsonParser.parseString(new String(
        merged.get("pack.mcmeta"), StandardCharsets.UTF_8)).getAsJsonObject();
    meta.getAsJsonObject("pack").addProperty("description",
        "Dalsalio Spells + BetonQuest quest icons");
    merged.put("pack.mcmeta", meta.toString().getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Entries come from a TreeMap and get time 0, so the output depends on neither insertion order
    // nor the current clock.
    try (ZipOutputStream output = new ZipOutputStream(buffer)) {
      for (var entry : merged.entrySet()) {
        ZipEntry item = new ZipEntry(entry.getKey());
        item.setTime(0L);
        output.putNextEntry(item);
        output.write(entry.getValue());
        output.closeEntry();
      }
    }
    return buffer.toByteArray();
  }

  /**
   * Skips directory entries and returns file paths mapped to their bytes. Duplicates are caught
   * case-insensitively, so "assets/A.png" after "assets/a.png" is rejected. The 20,000 cap counts
   * files only.
   */
  private static Map<String, byte[]> unzip(byte[] source) throws IOException {
    Map<String, byte[]> files = new java.util.TreeMap<>();
    Set<String> seen = new HashSet<>();
    long total = 0L;
    int entries = 0;
    try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(source))) {
      ZipEntry entry;
      while ((entry = input.getNextEntry()) != null) {
        String name = entry.getName();
        if (!entry.isDirectory()) {
          // Splitting with -1 keeps trailing empty parts, so "assets//x" or a name ending in "/"
          // yields an empty segment and is rejected, as are "." and ".." segments.
          if (++entries > 20_000 || name.startsWith("/") || name.contains("\\") || name.contains(":")
              || Arrays.stream(name.split("/", -1)).anyMatch(part -> part.isEmpty()
              || part.equals(".") || part.equals("..")) || !seen.add(name.toLowerCase(Locale.ROOT)))
            throw new IOException("Invalid or duplicate resource pack entry: " + name);
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[16_384];
          int read;
          while ((read = input.read(buffer)) != -1) {
            // The running total spans all entries and is checked after each chunk, so reading
            // stops as soon as it passes 128 MiB, not at the end of an entry.
            total += read;
            if (total > 128L * 1024L * 1024L)
              throw new IOException("Resource pack exceeds 128 MiB unpacked");
            output.write(buffer, 0, read);
          }
          files.put(name, output.toByteArray());
        }
      }
    }
    return files;
  }
}
