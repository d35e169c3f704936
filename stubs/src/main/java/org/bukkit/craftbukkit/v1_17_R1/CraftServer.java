// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.command.TabCompleter;
import org.bukkit.craftbukkit.v1_17_R1.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftLlama;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftMob;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemFactory;
import org.bukkit.craftbukkit.v1_17_R1.potion.CraftPotionEffectType;
import org.bukkit.craftbukkit.v1_17_R1.scheduler.CraftScheduler;
import org.bukkit.craftbukkit.v1_17_R1.scoreboard.CraftScoreboard;
import org.bukkit.craftbukkit.v1_17_R1.util.CraftUnsafeValues;
import org.bukkit.craftbukkit.v1_17_R1.util.Texts;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * The stand-in Paper server: loads plug-ins from jars or class directories, runs their events, commands, scheduler
 * and services, and simulates worlds and players driven by console lines ({@link #console(String)}), which is also
 * the in-process API for tests: {@link #start(Path, List)}, {@link #console(String)}, {@link #client(String)},
 * {@link #stop()}.
 */
public final class CraftServer implements Server {
    public static final String MINECRAFT_VERSION = "26.2";
    /** The network protocol of MINECRAFT_VERSION: the protocol of a client that joins without another one. */
    public static final int PROTOCOL = 776;
    /** The resource-pack format of MINECRAFT_VERSION, which the generated packs of the stand-in plug-ins declare. */
    private static final int RESOURCE_FORMAT = 88;

    /** Writes a pack that a stand-in plug-in generates: the files and a pack.mcmeta supporting RESOURCE_FORMAT only. */
    public static void writePack(File zip, String description, Map<String, byte[]> files) throws IOException {
        zip.getParentFile().mkdirs();
        try (OutputStream file = Files.newOutputStream(zip.toPath()); ZipOutputStream out = new ZipOutputStream(file)) {
            out.putNextEntry(new ZipEntry("pack.mcmeta"));
            out.write(("{\"pack\":{\"description\":\"" + description + "\",\"min_format\":[" + RESOURCE_FORMAT
                    + ",0],\"max_format\":[" + RESOURCE_FORMAT + ",0]}}").getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
    }

    private final File folder;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final CraftPluginManager pluginManager;
    private final CraftScheduler scheduler;
    private final CraftServicesManager servicesManager = new CraftServicesManager();
    private final CraftConsoleCommandSender consoleSender;
    private final CraftItemFactory itemFactory = new CraftItemFactory();
    private final CraftUnsafeValues unsafe = new CraftUnsafeValues();
    private final CraftScoreboard mainScoreboard = new CraftScoreboard(new net.minecraft.world.scores.Scoreboard());
    private final List<CraftWorld> worlds = new ArrayList<>();
    private final Map<UUID, CraftPlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, String> known = new ConcurrentHashMap<>();
    private final Set<UUID> played = ConcurrentHashMap.newKeySet();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final AtomicInteger entityIds = new AtomicInteger();
    private final ServerConsole console = new ServerConsole(this);
    private final Thread primaryThread;
    private final Object outputLock = new Object();
    private StringBuilder capture;
    private Handler logHandler;
    private Handler[] savedHandlers;
    private volatile boolean stopped;

    private CraftServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.primaryThread = Thread.currentThread();
        this.consoleSender = new CraftConsoleCommandSender(this::echo);
        this.pluginManager = new CraftPluginManager(this, logger);
        this.scheduler = new CraftScheduler(logger);
    }

    /** Starts a server in the folder with the plug-ins (jars or directories holding plugin.yml), printing to stdout. */
    public static CraftServer start(Path folder, List<Path> plugins) {
        return start(folder, plugins, System.out);
    }

    public static synchronized CraftServer start(Path folder, List<Path> plugins, PrintStream out) {
        // Paper hands plug-ins SLF4J logging at INFO; here simplelogging (ORMLite's) goes to java.util.logging instead.
        if (System.getProperty("com.j256.simplelogger.backend") == null) {
            System.setProperty("com.j256.simplelogger.backend", "JAVA_UTIL");
        }
        CraftServer server = new CraftServer(folder.toAbsolutePath().toFile(), out);
        Bukkit.setServer(server);
        server.startLogging();
        server.logger.info("Starting minecraft server version " + MINECRAFT_VERSION
                + " (stand-in for the Paper server)");
        CraftPotionEffectType.registerAll();
        server.folder.mkdirs();
        server.worlds.add(new CraftWorld(server, "world", World.Environment.NORMAL));
        server.worlds.add(new CraftWorld(server, "world_nether", World.Environment.NETHER));
        server.worlds.add(new CraftWorld(server, "world_the_end", World.Environment.THE_END));
        List<File> files = new ArrayList<>();
        plugins.forEach(path -> files.add(path.toAbsolutePath().toFile()));
        File pluginsFolder = new File(server.folder, "plugins");
        pluginsFolder.mkdirs();
        for (Plugin plugin : server.pluginManager.loadPlugins(files, pluginsFolder)) {
            server.pluginManager.enablePlugin(plugin);
        }
        server.logger.info("Done! For help, type \"help\"");
        return server;
    }

    /** Runs one console line and returns what it printed. */
    public String console(String line) {
        StringBuilder lines = new StringBuilder();
        synchronized (outputLock) {
            capture = lines;
        }
        try {
            console.handle(line);
        } catch (IllegalArgumentException | IllegalStateException e) {
            echo("Error: " + e.getMessage());
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Console line failed: " + line, t);
        } finally {
            synchronized (outputLock) {
                capture = null;
            }
        }
        return lines.toString();
    }

    /** What a player's client has received (null if the player is not online). */
    public ClientView client(String player) {
        CraftPlayer online = player(player);
        return online == null ? null : online.getClient();
    }

    /** An online player by name (ignoring case), or null. */
    public CraftPlayer player(String name) {
        return (CraftPlayer) getPlayerExact(name);
    }

    /** Prints one line on the console (and into the capture of the running console line). */
    public void echo(String line) {
        synchronized (outputLock) {
            out.println(line);
            out.flush();
            if (capture != null) {
                capture.append(line).append('\n');
            }
        }
    }

    public Logger getLogger() {
        return logger;
    }

    public File getFolder() {
        return folder;
    }

    public boolean isStopped() {
        return stopped;
    }

    // ticks

    /** One server tick: scheduler, world time, entities, then every player's window changes and connection. */
    public void tick() {
        scheduler.heartbeat();
        for (CraftWorld world : worlds) {
            world.tick();
            for (CraftEntity entity : world.getEntityList()) {
                entity.tick();
            }
        }
        flushPlayers();
    }

    void flushPlayers() {
        for (CraftPlayer player : players.values()) {
            player.syncWindow();
            player.flushConnection();
        }
    }

    public long getCurrentTick() {
        return scheduler.getCurrentTick();
    }

    // players

    public CraftPlayer join(String name, boolean op, int protocol, String skin) {
        if (getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID id = offlineId(name);
        known.put(id, name);
        if (op) {
            ops.add(id);
        }
        CraftWorld world = worlds.get(0);
        CraftPlayer player = new CraftPlayer(this, name, id, world.getSpawnLocation());
        player.client(protocol, skin);
        players.put(id, player);
        world.addEntity(player);
        Location at = player.getLocation();
        logger.info(String.format(Locale.ROOT, "%s[/127.0.0.1] logged in with entity id %d at ([%s]%.1f, %.1f, %.1f)",
                name, player.getEntityId(), world.getName(), at.getX(), at.getY(), at.getZ()));
        player.sendWindowItems();
        PlayerJoinEvent event = new PlayerJoinEvent(player);
        event.joinMessage(Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        played.add(id);
        if (event.joinMessage() != null) {
            broadcast(event.joinMessage());
        }
        return player;
    }

    public void quit(CraftPlayer player, String reason) {
        if (players.get(player.getUniqueId()) != player) {
            return;
        }
        if (player.getOpenInventory().getType() != InventoryType.CRAFTING) {
            player.clientCloseInventory();
        }
        PlayerQuitEvent event = new PlayerQuitEvent(player);
        event.quitMessage(Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        players.remove(player.getUniqueId());
        player.getCraftWorld().removeEntity(player);
        player.disconnect();
        logger.info(player.getName() + " lost connection: " + reason);
        if (event.quitMessage() != null) {
            broadcast(event.quitMessage());
        }
    }

    /** A player's chat line: a command when it starts with a slash, else AsyncChatEvent on the async worker. */
    public void chat(CraftPlayer player, String message) {
        if (message.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return;
            }
            logger.info(player.getName() + " issued server command: " + event.getMessage());
            if (!dispatchCommand(player, event.getMessage().substring(1))) {
                player.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            }
            return;
        }
        scheduler.runAsync(() -> {
            AsyncChatEvent event = new AsyncChatEvent(true, player, Component.text(message));
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                broadcast(Component.text("<" + player.getName() + "> ").append(event.message()));
            }
        });
        scheduler.awaitAsync();
    }

    /** Sends a message to every player and prints it on the console. */
    public void broadcast(Component message) {
        for (CraftPlayer player : players.values()) {
            player.getClient().chat(message);
        }
        echo(Texts.plain(message));
    }

    public UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOp(UUID id) {
        return ops.contains(id);
    }

    public void setOp(UUID id, String name, boolean op) {
        known.putIfAbsent(id, name);
        if (op) {
            ops.add(id);
        } else {
            ops.remove(id);
        }
    }

    public boolean hasPlayedBefore(UUID id) {
        return played.contains(id);
    }

    // entities

    public int nextEntityId() {
        return entityIds.incrementAndGet();
    }

    public CraftLivingEntity spawn(EntityType type, Location at) {
        if (type == EntityType.PLAYER) {
            throw new IllegalArgumentException("players join, they are not spawned");
        }
        CraftMob mob = type == EntityType.LLAMA || type == EntityType.TRADER_LLAMA ? new CraftLlama(this, type, at)
                : new CraftMob(this, type, at);
        ((CraftWorld) at.getWorld()).addEntity(mob);
        return mob;
    }

    /** Damages a living entity: EntityDamageEvent, then health; at 0 health it dies (players: PlayerDeathEvent). */
    public String damage(CraftLivingEntity target, double amount, CraftEntity attacker) {
        EntityDamageEvent event = attacker == null ? new EntityDamageEvent(target, amount)
                : new EntityDamageByEntityEvent(attacker, target, amount);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return "the damage was cancelled";
        }
        if (!target.applyDamage(event.getFinalDamage())) {
            return String.format(Locale.ROOT, "%s has %.1f/%.1f health", target.getName(), target.getHealth(),
                    target.getMaxHealth());
        }
        if (target instanceof CraftPlayer player) {
            player.died();
            pluginManager.callEvent(new PlayerDeathEvent(player));
            broadcast(Component.text(player.getName() + " died"));
            return player.getName() + " is dead (respawn " + player.getName() + ")";
        }
        target.remove();
        return target.getName() + " died";
    }

    /** An experience pickup: the event may change the amount the player gets. */
    public String pickUpExp(CraftPlayer player, int amount) {
        PlayerExpChangeEvent event = new PlayerExpChangeEvent(player, amount);
        pluginManager.callEvent(event);
        player.giveExp(event.getAmount());
        StringBuilder totals = new StringBuilder(player.getName() + " picked up " + amount + " exp; total exp:");
        for (CraftPlayer online : players.values()) {
            totals.append(' ').append(online.getName()).append('=').append(online.getTotalExperience());
        }
        return totals.toString();
    }

    public void respawn(CraftPlayer player) {
        if (!player.isDead()) {
            throw new IllegalArgumentException(player.getName() + " is not dead");
        }
        pluginManager.callEvent(new PlayerRespawnEvent(player));
        player.respawned(worlds.get(0).getSpawnLocation());
    }

    /** An entity by player name, entity id or custom name. */
    public CraftEntity findEntity(String reference) {
        CraftPlayer player = player(reference);
        if (player != null) {
            return player;
        }
        for (CraftWorld world : worlds) {
            for (CraftEntity entity : world.getEntityList()) {
                if (String.valueOf(entity.getEntityId()).equals(reference) || entity.customName() != null
                        && entity.getName().equalsIgnoreCase(reference)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public List<CraftWorld> getCraftWorlds() {
        return List.copyOf(worlds);
    }

    public CraftScoreboard getMainScoreboard() {
        return mainScoreboard;
    }

    // commands

    void registerCommands(Plugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ENGLISH) + ":";
        synchronized (commands) {
            for (Command command : PluginCommandYamlParser.parse(plugin)) {
                List<String> labels = new ArrayList<>();
                labels.add(command.getName().toLowerCase(Locale.ENGLISH));
                command.getAliases().forEach(alias -> labels.add(alias.toLowerCase(Locale.ENGLISH)));
                for (String label : labels) {
                    commands.put(prefix + label, command);
                    commands.putIfAbsent(label, command);
                }
            }
        }
    }

    void unregisterCommands(Plugin plugin) {
        synchronized (commands) {
            commands.values().removeIf(command -> command instanceof PluginCommand pc && pc.getPlugin() == plugin);
        }
    }

    void removeAttachments(Plugin plugin) {
        for (CraftWorld world : worlds) {
            world.getEntityList().forEach(entity -> entity.removeMetadata(plugin));
        }
    }

    private Command command(String label) {
        synchronized (commands) {
            return commands.get(label.toLowerCase(Locale.ENGLISH));
        }
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return command(name) instanceof PluginCommand command ? command : null;
    }

    /** Runs a command line (without slash); false when no command has that label. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        Command command = command(parts[0]);
        if (command == null) {
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            String owner = command instanceof PluginCommand pc ? pc.getPlugin().getDescription().getFullName() : "?";
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin " + owner, t);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
        }
        return true;
    }

    /** Tab completions for a partial command line (without slash), as the client would get them. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        if (parts.length == 1) {
            List<String> labels = new ArrayList<>();
            synchronized (commands) {
                commands.forEach((label, command) -> {
                    if (label.startsWith(parts[0].toLowerCase(Locale.ENGLISH)) && !label.contains(":")
                            && command.testPermissionSilent(sender)) {
                        labels.add(label);
                    }
                });
            }
            return labels;
        }
        if (!(command(parts[0]) instanceof PluginCommand command) || !command.testPermissionSilent(sender)) {
            return List.of();
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        TabCompleter completer = command.getTabCompleter();
        List<String> result = null;
        try {
            if (completer != null) {
                result = completer.onTabComplete(sender, command, parts[0], args);
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception during tab completion for command '/" + commandLine
                    + "' in plugin " + command.getPlugin().getDescription().getFullName(), t);
        }
        // Bukkit's fallback in Command.tabComplete sorts the names ignoring case and, for a player
        // sender, keeps only players that sender can see; this list is unsorted and unfiltered.
        if (result == null) {
            result = new ArrayList<>();
            for (CraftPlayer player : players.values()) {
                if (player.getName().toLowerCase(Locale.ENGLISH).startsWith(args[args.length - 1]
                        .toLowerCase(Locale.ENGLISH))) {
                    result.add(player.getName());
                }
            }
        }
        return result;
    }

    // org.bukkit.Server

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<CraftPlayer> online = new ArrayList<>(players.values());
        online.sort((a, b) -> Integer.compare(a.getEntityId(), b.getEntityId()));
        return java.util.Collections.unmodifiableList(online);
    }

    @Override
    public boolean getOnlineMode() {
        // Always false in this stub, while Paper returns the online-mode setting of its server
        // properties.
        return false;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (CraftPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new CraftOfflinePlayer(this, offlineId(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new CraftOfflinePlayer(this, id, known.get(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (Map.Entry<UUID, String> entry : known.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                return new CraftOfflinePlayer(this, entry.getKey(), entry.getValue());
            }
        }
        return null;
    }

    @Override
    public CraftPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CraftServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public UnsafeValues getUnsafe() {
        return unsafe;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, Component title) {
        return new CraftInventory(owner, type, type.getDefaultSize(), title == null ? Component.text(type.name()) : title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return createInventory(owner, size, Texts.legacy(title));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // No size check here: Bukkit rejects a chest size that is not a multiple of 9 between 9
        // and 54 with IllegalArgumentException, while this stub builds the inventory with any
        // size.
        return new CraftInventory(owner, InventoryType.CHEST, size, title == null ? Component.text("Chest") : title);
    }

    // stop

    /** Stops the server: disables the plug-ins (last enabled first), then disconnects the players. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        logger.info("Stopping server");
        pluginManager.disablePlugins();
        for (CraftPlayer player : new ArrayList<>(players.values())) {
            quit(player, "Server closed");
        }
        scheduler.shutdown();
        pluginManager.clearPermissions();
        JavaPluginLoader.closeAll();
        logger.info("Stopped");
        stopLogging();
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    // logging: every logger prints on the console as "[LEVEL] [logger] message"

    private void startLogging() {
        Logger root = Logger.getLogger("");
        savedHandlers = root.getHandlers();
        for (Handler handler : savedHandlers) {
            root.removeHandler(handler);
        }
        SimpleFormatter formatter = new SimpleFormatter();
        logHandler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String name = record.getLoggerName();
                String level = record.getLevel() == Level.SEVERE ? "ERROR"
                        : record.getLevel() == Level.WARNING ? "WARN" : record.getLevel().getName();
                StringBuilder line = new StringBuilder("[").append(level).append("] ");
                if (name != null && !name.isEmpty() && !name.equals("Minecraft")) {
                    line.append('[').append(name.substring(name.lastIndexOf('.') + 1)).append("] ");
                }
                line.append(formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append('\n').append(trace.toString().stripTrailing());
                }
                echo(line.toString());
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        };
        logHandler.setLevel(Level.INFO);
        root.addHandler(logHandler);
    }

    private void stopLogging() {
        Logger root = Logger.getLogger("");
        root.removeHandler(logHandler);
        for (Handler handler : savedHandlers) {
            root.addHandler(handler);
        }
    }
}
