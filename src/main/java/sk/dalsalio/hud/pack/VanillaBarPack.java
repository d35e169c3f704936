/*
 * Builds the texture overrides that replace vanilla HUD bar sprites and writes them either into a
 * copy of an existing resource pack or into a standalone pack. Both paths start from `defaults`,
 * which reads one of two bundled zip variants and adds an `icons.png` atlas for clients whose
 * `resourceMajor` is below 18. `replacements` picks between those defaults and the prepared
 * visible bars. `merge` and `overlay` stream the result through `put`, which zeroes entry times.
 * Together with the sorted maps, this gives the same bytes for the same input.
 */
package sk.dalsalio.hud.pack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.compat.ClientRenderProfile;
import sk.dalsalio.hud.compat.LegacyBarAtlas;
import sk.dalsalio.hud.compat.PackProfile;

/** Builds vanilla HUD bar texture overrides and merges them into resource packs. */
public final class VanillaBarPack {
    private VanillaBarPack() {
    }

    public static byte[] merge(DalsalioHUD plugin, Path originalPack, boolean allBars,
                               PreparedPack prepared) throws IOException {
        // Entries are removed from this map as they match paths in the original pack, so whatever
        // is left afterwards are new paths.
        Map<String, byte[]> bars = replacements(plugin, allBars, prepared);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipFile source = new ZipFile(originalPack.toFile());
             ZipOutputStream target = new ZipOutputStream(bytes)) {
            Enumeration<? extends ZipEntry> entries = source.entries();
            while (entries.hasMoreElements()) {
                ZipEntry original = entries.nextElement();
                // Directory entries are skipped, so the output zip holds only file entries.
                if (original.isDirectory()) continue;
                // `remove` both looks up and consumes the replacement, so a matched path is
                // written once, with the replacement's bytes instead of the original's.
                byte[] replacement = bars.remove(original.getName());
                if (replacement == null) {
                    try (InputStream input = source.getInputStream(original)) {
                        put(target, original.getName(), input.readAllBytes());
                    }
                } else {
                    put(target, original.getName(), replacement);
                }
            }
            // Paths the original pack lacked are appended after all copied entries, in the
            // `TreeMap` key order.
            for (Map.Entry<String, byte[]> entry : bars.entrySet()) {
                put(target, entry.getKey(), entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    public static Map<String, byte[]> replacements(DalsalioHUD plugin, boolean allBars,
                                                  PreparedPack prepared) throws IOException {
        // With `allBars` the bundled "all" variant is used; otherwise a sorted copy of the
        // prepared visible bars, so the caller's map is not changed by the puts below.
        Map<String, byte[]> bars = allBars ? defaults(plugin, true, prepared.client())
                : new TreeMap<>(prepared.visibleBars());
        // For clients below resource major 18 the default atlas is replaced by one built from the
        // prepared visible atlas via `LegacyBarAtlas.hidden`. It is kept unchanged if the prepared
        // bars have no `icons.png`.
        if (allBars && prepared.client().resourceMajor() < 18) {
            byte[] visibleAtlas = prepared.visibleBars()
                    .get("assets/minecraft/textures/gui/icons.png");
            if (visibleAtlas != null) {
                bars.put("assets/minecraft/textures/gui/icons.png",
                        LegacyBarAtlas.hidden(visibleAtlas));
            }
        }
        return bars;
    }

    public static Map<String, byte[]> defaults(DalsalioHUD plugin, boolean allBars) throws IOException {
        return defaults(plugin, allBars, ClientRenderProfile.nativeProfile());
    }

    public static Map<String, byte[]> defaults(DalsalioHUD plugin, boolean allBars,
                                               ClientRenderProfile client) throws IOException {
        Map<String, byte[]> bars = new TreeMap<>();
        // Picks the bundled resource `vanilla-bars/all.zip` or `vanilla-bars/visible.zip`, and
        // throws `IOException` when it is absent.
        String resource = "vanilla-bars/" + (allBars ? "all" : "visible") + ".zip";
        try (InputStream raw = plugin.getResource(resource)) {
            if (raw == null) throw new IOException("Missing vanilla-bar pack variant");
            try (ZipInputStream input = new ZipInputStream(raw)) {
                ZipEntry entry;
                while ((entry = input.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Only file entries under the `gui/sprites/hud/` path are kept; anything else
                    // in the bundled zip is ignored.
                    if (!entry.isDirectory() && name.startsWith("assets/minecraft/textures/gui/sprites/hud/")) {
                        bars.put(name, input.readAllBytes());
                    }
                }
            }
        }
        // Clients below resource major 18 also get a single `icons.png` atlas built from the
        // collected sprites, passed through `LegacyBarAtlas.hidden` when `allBars` is set.
        if (client.resourceMajor() < 18) {
            byte[] visible = LegacyBarAtlas.visible(plugin, bars);
            bars.put("assets/minecraft/textures/gui/icons.png",
                    allBars ? LegacyBarAtlas.hidden(visible) : visible);
        }
        // Iterates over a copy of the keys because adding entries to a `TreeMap` while iterating
        // its own key set would throw `ConcurrentModificationException`.
        for (String path : new ArrayList<>(bars.keySet())) {
            if (!path.endsWith(".png")) continue;
            String metadata = path + ".mcmeta";
            // Each PNG gets an empty JSON `.mcmeta` unless one already exists, e.g.
            // `.../hud/heart/full.png` gains `.../hud/heart/full.png.mcmeta` containing `{}`.
            bars.putIfAbsent(metadata, "{}".getBytes(StandardCharsets.UTF_8));
        }
        return bars;
    }

    public static byte[] overlay(DalsalioHUD plugin, boolean allBars, Map<String, byte[]> visibleBars)
            throws IOException {
        return overlay(plugin, allBars, visibleBars, ClientRenderProfile.nativeProfile());
    }

    public static byte[] overlay(DalsalioHUD plugin, boolean allBars,
                                 Map<String, byte[]> visibleBars,
                                 ClientRenderProfile client) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(bytes)) {
            // `pack.mcmeta` is written first, ahead of the sorted texture entries, with contents
            // from `PackProfile` for the given client.
            put(output, "pack.mcmeta", PackProfile.metadata(client));
            Map<String, byte[]> ordered = new TreeMap<>(allBars ? defaults(plugin, true, client) : visibleBars);
            for (Map.Entry<String, byte[]> entry : ordered.entrySet()) {
                put(output, entry.getKey(), entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream output, String path, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(path);
        // A zero timestamp keeps the archive bytes independent of when it was built.
        entry.setTime(0L);
        output.putNextEntry(entry);
        output.write(data);
        output.closeEntry();
    }
}
