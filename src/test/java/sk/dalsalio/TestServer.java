package sk.dalsalio;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.bukkit.craftbukkit.v1_17_R1.CraftServer;

/** Starts the stand-in server with DalsalioHUD packed from the build's classes into a jar, as the server loads it. */
public final class TestServer {
    /**
     * The jar is built once per JVM and shared by every server a test starts.
     */
    private static Path jar;

    private TestServer() {
    }

    /** Other plug-ins (stand-in plug-in names or paths) load beside DalsalioHUD. */
    public static CraftServer start(Path folder, String... otherPlugins) {
        return start(folder, System.out, otherPlugins);
    }

    /** As {@link #start(Path, String...)}, printing the server's log to {@code out}. */
    public static CraftServer start(Path folder, PrintStream out, String... otherPlugins) {
        List<Path> plugins = new ArrayList<>();
        for (String other : otherPlugins) plugins.add(Path.of(other));
        plugins.add(jar());
        return CraftServer.start(folder, plugins, out);
    }

    /** The shipped local pack host on a free port of 127.0.0.1, as config.yml text (servers side by side share 25599). */
    public static String localPackHost() throws IOException {
        // Port 0 makes the system pick a free port. The socket closes on return, leaving that port
        // for the pack host.
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            // base-url and host use the same port, so the client fetches from the host this server
            // runs.
            return "resource-pack:\n  local:\n    enabled: true\n    base-url: http://127.0.0.1:" + port
                    + "\n    host:\n      enabled: true\n      port: " + port + "\n";
        }
    }

    /** Starts the server with {@link #localPackHost()} and then {@code config} as DalsalioHUD's config.yml. */
    public static CraftServer startWithPackHost(Path folder, String config, String... otherPlugins) throws IOException {
        Path data = Files.createDirectories(folder.resolve("plugins/DalsalioHUD"));
        // The pack host section comes first, and the test's config text follows it.
        Files.writeString(data.resolve("config.yml"), localPackHost() + config);
        return start(folder, otherPlugins);
    }

    /** Lets the pack build run (up to 150 s) until the player's client was sent a pack or the player left. */
    public static void awaitPack(CraftServer server, String player) {
        // This ends once a pack was sent or the client is gone, which happens when the player
        // left. Each round runs "wait 1" on the console.
        for (int second = 0; second < 150 && server.client(player) != null
                && server.client(player).resourcePack() == null; second++) server.console("wait 1");
    }

    /** Waits until the player's client was sent the pack, then reports it loaded. */
    public static void loadPack(CraftServer server, String player) {
        awaitPack(server, player);
        server.console("pack " + player + " SUCCESSFULLY_LOADED");
    }

    /** Runs console lines and returns what they printed. */
    public static String run(CraftServer server, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.console(line));
        return out.toString();
    }

    /** Reads a no-argument accessor by reflection (test plug-ins see DalsalioHUD's types only through its class loader). */
    public static Object read(Object target, String accessor) {
        try {
            return target.getClass().getMethod(accessor).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the method of {@code type} with this name whose parameters take the arguments; throws what the method threw. */
    public static Object call(Class<?> type, Object target, String name, Object... args) throws Throwable {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            // wrap() turns primitive parameters into their wrapper types, so an Integer argument
            // fits an int parameter. A null argument fits any parameter.
            MethodType types = MethodType.methodType(void.class, method.getParameterTypes()).wrap();
            boolean fits = true;
            for (int i = 0; i < args.length; i++) fits &= args[i] == null || types.parameterType(i).isInstance(args[i]);
            if (!fits) continue;
            try {
                // The first fitting overload in getMethods order is called, and only public
                // methods are tried.
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrows the method's own exception, not the reflective wrapper.
                throw e.getCause();
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static synchronized Path jar() {
        if (jar != null) return jar;
        // The plugin.classes system property can point at another class folder.
        Path classes = Path.of(System.getProperty("plugin.classes", "target/classes"));
        try (Stream<Path> files = Files.walk(classes)) {
            Path file = Files.createTempFile("DalsalioHUD-test", ".jar");
            file.toFile().deleteOnExit();
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
                for (Path path : files.filter(Files::isRegularFile).toList()) {
                    // Entry names always use '/', as jar entries need, even where the file system
                    // uses '\'.
                    out.putNextEntry(new JarEntry(classes.relativize(path).toString().replace('\\', '/')));
                    Files.copy(path, out);
                    out.closeEntry();
                }
            }
            // Kept only once it is fully written. After an IOException it stays null, and the next
            // call builds it again.
            return jar = file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
