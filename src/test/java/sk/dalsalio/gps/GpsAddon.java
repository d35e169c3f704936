/*
 * A test plug-in that reaches the GPS API and its event classes through DalsalioHUD's class
 * loader. start writes its plugin.yml into a folder and launches it, ahead of any other plug-ins,
 * with GpsServer.startPlain. Tests then call listen to register the event handlers and call to
 * invoke the service. events collects one "Name detail" entry per handled event, in delivery
 * order.
 */
package sk.dalsalio.gps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import sk.dalsalio.TestServer;

/** A plug-in using the DalsalioGpsApi service by reflection (its types live in DalsalioHUD's class loader). */
public class GpsAddon extends JavaPlugin implements Listener {
    /**
     * Tests compare this list as a whole, so the order of entries matters.
     */
    final List<String> events = new ArrayList<>();

    static CraftServer start(Path folder, String... others) throws IOException {
        Path dir = Files.createDirectories(folder.resolve("gpsaddon"));
        // softdepend makes DalsalioHUD load before this plug-in when it is present.
        Files.writeString(dir.resolve("plugin.yml"), "name: GpsAddon\nversion: 1\nmain: " + GpsAddon.class.getName()
                + "\nsoftdepend: [DalsalioHUD]\n");
        String[] plugins = new String[others.length + 1];
        plugins[0] = dir.toString();
        // The addon folder comes first and the others follow; start(folder, "Citizens") gives
        // [gpsaddon folder, "Citizens"].
        System.arraycopy(others, 0, plugins, 1, others.length);
        return GpsServer.startPlain(folder, plugins);
    }

    Class<?> type(String name) throws ClassNotFoundException {
        // The DalsalioHUD plug-in must be loaded, since getPlugin returns null for a missing
        // plug-in.
        return Class.forName("sk.dalsalio.gps." + name, true, getServer().getPluginManager().getPlugin("DalsalioHUD").getClass().getClassLoader());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    Object constant(String type, String name) throws ClassNotFoundException {
        // The raw cast lets Enum.valueOf take a class known only at run time; an unknown constant
        // name throws IllegalArgumentException.
        return Enum.valueOf((Class) type(type), name);
    }

    /** Records the six GPS events as "Name detail"; vetoes starts whose source is "veto" and fails on source "boom". */
    @SuppressWarnings("unchecked")
    void listen() throws ClassNotFoundException {
        for (String name : List.of("PreStart", "Start", "Stop", "Reach", "PreModeChange", "ModeChange")) {
            getServer().getPluginManager().registerEvent((Class<? extends Event>) type("api.event.GpsNavigation" + name + "Event"), this,
                    EventPriority.NORMAL, (listener, event) -> {
                        // Stop events report their reason, the two mode events the new mode and
                        // the rest their source; a Stop with reason "done" is recorded as "Stop
                        // done".
                        String detail = String.valueOf(TestServer.read(event, name.equals("Stop") ? "getReason" : name.endsWith("ModeChange") ? "getNewMode" : "getSource"));
                        // The throw happens before the add, so a "boom" event is never recorded
                        // and the exception goes back to the event dispatch.
                        if (detail.equals("boom")) throw new IllegalStateException("listener failed on boom");
                        // A vetoed event is still recorded, so "PreStart veto" appears with no
                        // Start after it.
                        if (detail.equals("veto")) ((Cancellable) event).setCancelled(true);
                        events.add(name + " " + detail);
                    }, this);
        }
    }

    /** Calls the DalsalioGpsApi method with this name whose parameters take the arguments. */
    Object call(String name, Object... args) throws Throwable {
        Class<?> api = type("api.DalsalioGpsApi");
        // The service is looked up again on every call, and TestServer.call chooses the method
        // from the name and arguments.
        return TestServer.call(api, getServer().getServicesManager().load(api), name, args);
    }
}
