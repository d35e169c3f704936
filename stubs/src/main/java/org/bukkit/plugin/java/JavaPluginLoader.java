// Stand-in for the Paper server (plug-in loading), written for DalsalioHUD's stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;

/** Reads plugin.yml from a jar or a class directory and creates the main class in the plug-in's own class loader. */
public final class JavaPluginLoader {
    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();
    private static final List<PluginClassLoader> LOADERS = new CopyOnWriteArrayList<>();

    private record Pending(Server server, PluginDescriptionFile description, File dataFolder, File file,
            ClassLoader loader) {
    }

    private JavaPluginLoader() {
    }

    public static PluginDescriptionFile describe(File source) throws InvalidDescriptionException {
        try {
            URL builtIn = builtIn(source);
            if (builtIn != null) {
                try (InputStream in = builtIn.openStream()) {
                    return new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
            // Bukkit's loader reads plugin.yml only from a jar; directories and built-in plug-ins
            // are handled only here.
            if (source.isDirectory()) {
                File yml = new File(source, "plugin.yml");
                if (!yml.isFile()) {
                    throw new InvalidDescriptionException("no plugin.yml in " + source);
                }
                try (InputStream in = new java.io.FileInputStream(yml)) {
                    return new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
            try (JarFile jar = new JarFile(source)) {
                var entry = jar.getJarEntry("plugin.yml");
                if (entry == null) {
                    throw new InvalidDescriptionException("no plugin.yml in " + source);
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    return new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new InvalidDescriptionException(e, "cannot read " + source);
        }
    }

    /** Creates the plug-in: its class loader over the jar or directory, then its main class (which initializes itself). */
    public static JavaPlugin load(Server server, PluginDescriptionFile description, File source, File dataFolder)
            throws InvalidDescriptionException {
        ClassLoader loader;
        try {
            loader = builtIn(source) != null ? new BuiltInLoader(source.getName())
                    : new PluginClassLoader(source, JavaPluginLoader.class.getClassLoader());
        } catch (MalformedURLException e) {
            throw new InvalidDescriptionException(e, "bad path " + source);
        }
        PENDING.set(new Pending(server, description, dataFolder, source, loader));
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                throw new InvalidDescriptionException("main class `" + description.getMain() + "' does not extend JavaPlugin");
            }
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            if (loader instanceof PluginClassLoader own) LOADERS.add(own);
            return plugin;
        } catch (ClassNotFoundException e) {
            throw new InvalidDescriptionException(e, "Cannot find main class `" + description.getMain() + "'");
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new InvalidDescriptionException(e, "Abnormal plugin type");
        } finally {
            PENDING.remove();
        }
    }

    /**
     * The plugin.yml of a stand-in plug-in built into the server (stubs jar, standin-plugins/<Name>/), when the start
     * command names it bare (e.g. "BetonQuest") instead of a jar or directory; null otherwise.
     */
    private static URL builtIn(File source) {
        return source.exists() ? null
                : JavaPluginLoader.class.getClassLoader().getResource("standin-plugins/" + source.getName() + "/plugin.yml");
    }

    /** A built-in stand-in plug-in: classes from the server, resources from its standin-plugins/<Name>/ folder. */
    static final class BuiltInLoader extends ClassLoader {
        private final String prefix;

        BuiltInLoader(String name) {
            super(JavaPluginLoader.class.getClassLoader());
            this.prefix = "standin-plugins/" + name + "/";
        }

        @Override
        public URL getResource(String name) {
            return getParent().getResource(prefix + name);
        }
    }

    static void initialize(JavaPlugin plugin) {
        Pending pending = PENDING.get();
        if (pending == null) {
            throw new IllegalStateException("JavaPlugin requires the server's plug-in loader");
        }
        PENDING.remove();
        plugin.init(pending.server(), pending.description(), pending.dataFolder(), pending.file(), pending.loader());
    }

    /** Enables or disables a plug-in the way the server does (onEnable/onDisable run from setEnabled). */
    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }

    /** Forgets the class loaders of all plug-ins (at server stop) and closes them. */
    public static void closeAll() {
        for (PluginClassLoader loader : LOADERS) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing to do at stop
            }
        }
        LOADERS.clear();
    }

    /** A plug-in's class loader; classes it lacks are also looked up in the other plug-ins (depend/softdepend). */
    static final class PluginClassLoader extends URLClassLoader {
        static {
            ClassLoader.registerAsParallelCapable();
        }

        PluginClassLoader(File source, ClassLoader parent) throws MalformedURLException {
            super(new URL[] {source.toURI().toURL()}, parent);
        }

        /** A plug-in's own classes come from its own jar, even where the server's class path has a copy. */
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Own-jar classes come first here, whereas Bukkit's plug-in class loader asks the
            // server's class path first.
            if (findResource(name.replace('.', '/') + ".class") == null) return super.loadClass(name, resolve);
            Class<?> own = findOwn(name);
            if (resolve) resolveClass(own);
            return own;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                for (PluginClassLoader other : LOADERS) {
                    if (other != this) {
                        try {
                            return other.findOwn(name);
                        } catch (ClassNotFoundException ignored) {
                            // try the next plug-in
                        }
                    }
                }
                throw e;
            }
        }

        Class<?> findOwn(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }
}
