/*
 * Acts as a separate plug-in that soft-depends on DalsalioHUD and drives its public API. The API
 * types live in the HUD plug-in's class loader, so type resolves them by name there and api
 * fetches the service instance. call, events, constant and provider build on these to invoke
 * methods, hear change events, get enum constants and build a stat provider. start must run first:
 * it writes the HUD config, a popup definition and this plug-in's plugin.yml before the server
 * starts.
 */
package sk.dalsalio.hud.api;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import sk.dalsalio.TestServer;

/** A plug-in using the DalsalioHudApi service, called by reflection (its types live in DalsalioHUD's class loader). */
public class Addon extends JavaPlugin implements Listener {
    public static CraftServer start(Path folder, String... others) throws IOException {
        Path hud = Files.createDirectories(folder.resolve("plugins/DalsalioHUD/popup"));
        Files.writeString(hud.resolve("../config.yml"), TestServer.localPackHost());
        Files.writeString(hud.resolve("notice.yml"), "notice:\n  elements:\n    box:\n      asset: combat-target\n      position: {x: 50, y: 20}\n");
        Path dir = Files.createDirectories(folder.resolve("addon"));
        Files.writeString(dir.resolve("plugin.yml"), "name: Addon\nversion: 1\nmain: " + Addon.class.getName() + "\nsoftdepend: [DalsalioHUD]\n");
        // Puts the addon folder first and the extra names after it; with others = {"BetonQuest"}
        // the array is {addon folder, "BetonQuest"}.
        String[] plugins = new String[others.length + 1];
        plugins[0] = dir.toString();
        System.arraycopy(others, 0, plugins, 1, others.length);
        return TestServer.start(folder, plugins);
    }

    Object api() throws ReflectiveOperationException {
        return getServer().getServicesManager().load(type("DalsalioHudApi"));
    }

    Class<?> type(String name) throws ClassNotFoundException {
        Plugin hud = getServer().getPluginManager().getPlugin("DalsalioHUD");
        return Class.forName("sk.dalsalio.hud.api." + name, true, hud.getClass().getClassLoader());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    Object constant(String type, String name) throws ClassNotFoundException {
        // Nested enums are named with a dollar sign, so constant("Zoom", "FAR") loads
        // HudTypes$Zoom and returns its FAR constant.
        return Enum.valueOf((Class) type("HudTypes$" + type), name);
    }

    /** Records each HudChangeEvent as "KIND key". */
    @SuppressWarnings("unchecked")
    List<String> events() throws ClassNotFoundException {
        List<String> seen = new ArrayList<>();
        // MONITOR priority observes each event after other listeners. The returned list keeps
        // filling while the server runs, so a test must take it before acting.
        getServer().getPluginManager().registerEvent((Class<? extends Event>) type("HudChangeEvent"), this, EventPriority.MONITOR,
                (listener, event) -> seen.add(TestServer.read(event, "kind") + " " + TestServer.read(event, "key")), this);
        return seen;
    }

    /** A stat provider answering every key with the value current/maximum. */
    Object provider(double current, double maximum) throws Exception {
        Object value = type("HudValue").getConstructor(double.class, double.class).newInstance(current, maximum);
        // The proxy implements HudStatProvider from the HUD class loader, and value returns the
        // same HudValue whatever key is asked.
        return Proxy.newProxyInstance(type("HudStatProvider").getClassLoader(), new Class<?>[] {type("HudStatProvider")},
                (proxy, method, args) -> method.getName().equals("value") ? value : method.invoke(this, args));
    }

    /** Calls the API method with this name whose parameters take the arguments; throws what the method threw. */
    Object call(String name, Object... args) throws Throwable {
        return TestServer.call(type("DalsalioHudApi"), api(), name, args);
    }
}
