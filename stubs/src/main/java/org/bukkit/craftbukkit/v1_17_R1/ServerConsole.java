// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.minecraft.network.chat.ChatComponentText;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardDisplayObjective;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardObjective;
import net.minecraft.world.scores.ScoreboardObjective;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftInventoryPlayer;
import org.bukkit.craftbukkit.v1_17_R1.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_17_R1.potion.CraftPotionEffectType;
import org.bukkit.craftbukkit.v1_17_R1.scoreboard.CraftScoreboard;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** The console's lines: each acts on the server, then one tick runs (except help, show, list, plugins, stop). */
final class ServerConsole {
    static final String HELP = """
            Console lines (each action is followed by one server tick):
              help                                  these lines
              join <player> [op] [protocol=<n>] [skin=<texture id>]
                                                    a player joins (as operator with "op"; its client
                                                    speaks protocol n, through ViaVersion; its profile
                                                    has the skin textures.minecraft.net/texture/<id>)
              quit <player>                         the player leaves
              <player>: /<command> [args]           the player runs a command
              <player>: <message>                   the player chats (AsyncChatEvent)
              <command> [args]  or  /<command>      the console runs a command
              complete <player|console> <line>      tab completions for a partial command line
                                                    (a trailing space completes the next argument)
              click <player> <raw slot> [left|right|shift|shift_right]
                                                    clicks a slot of the open window (raw slots: the top
                                                    inventory first, then the player's 27 + 9 hotbar slots)
              drag <player> <raw slot>...           drags the cursor over slots (InventoryDragEvent)
              close <player>                        the player closes its open window
              move <player> <x> <y> <z> [<yaw> <pitch>]   the player walks there (PlayerMoveEvent)
              tp <player> <x> <y> <z> [<world>]     teleports the player (PlayerTeleportEvent)
              damage <player|entity id|name> <amount> [<attacker>]   damage (EntityDamageEvent, with an
                                                    attacker EntityDamageByEntityEvent); at 0 health it dies
              exp <player> <amount>                 the player picks up experience (PlayerExpChangeEvent)
              respawn <player>                      a dead player respawns at the spawn
              sneak <player>                        the player starts sneaking (PlayerToggleSneakEvent)
              held <player> <slot 0-8>              the player scrolls to a hotbar slot (PlayerItemHeldEvent)
              interact <player> <left|right>        the player clicks the air with the item in hand
                                                    (PlayerInteractEvent)
              spawn <type> [<x> <y> <z>] [name=<name>] [tag=<tag>] [data=<key>=<text>]
                                                    spawns a mob (named with name=, "quotes" allow spaces)
              entities                              lists the entities of the worlds
              effect <player> <effect> <ticks> [<amplifier>]   gives a potion effect
              give <player> <material> [<amount>]   puts items into the player's inventory
              gamemode <player> <survival|creative|adventure|spectator>
              op <player> | deop <player>           makes the player an operator or not
              perm <player> <node> <true|false|unset>   sets a permission on the player (an attachment)
              sidebar <player> <title>              shows a scoreboard objective in the player's sidebar
              pack <player> <accepted|successfully_loaded|declined|failed_download|...>
                                                    the client's resource-pack status (event)
              tick [<n>]                            advances n ticks (default 1) at once
              wait [<seconds>]                      runs ticks in real time (20 per second) for a while,
                                                    for work the plug-in does on its own threads
              show <player>                         what the player's client has (chat, action bar, boss
                                                    bars, open inventory, sidebar, resource pack, packets)
              list | plugins                        online players | plug-ins
              stop                                  stops the server (onDisable runs; also at end of input)""";

    private static final Pattern PLAYER_LINE = Pattern.compile("^([A-Za-z0-9_]{1,16}): ?(.*)$");
    private static final Pattern OPTION = Pattern.compile("(name|tag|data)=(\"[^\"]*\"|\\S+)");

    private final CraftServer server;
    private final Map<CraftPlayer, PermissionAttachment> attachments = new HashMap<>();

    ServerConsole(CraftServer server) {
        this.server = server;
    }

    void handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        Matcher playerLine = PLAYER_LINE.matcher(line);
        if (playerLine.matches()) {
            server.chat(player(playerLine.group(1)), playerLine.group(2));
            server.tick();
            return;
        }
        String[] words = line.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "help", "?" -> print(HELP);
            case "stop" -> server.stop();
            case "show" -> {
                need(words, 2, "show <player>");
                show(player(words[1]));
            }
            // Vanilla's list command also names the player limit ("of a max of"); this line gives
            // only the count and the names.
            case "list" -> print("There are " + server.getOnlinePlayers().size() + " players online: "
                    + String.join(", ", server.getOnlinePlayers().stream().map(p -> p.getName()).toList()));
            case "plugins" -> {
                List<String> names = new ArrayList<>();
                for (Plugin plugin : server.getPluginManager().getPlugins()) {
                    names.add((plugin.isEnabled() ? "" : "(disabled) ") + plugin.getDescription().getFullName());
                }
                print("Plugins (" + names.size() + "): " + String.join(", ", names));
            }
            case "entities" -> entities();
            case "complete" -> {
                need(words, 3, "complete <player|console> <line>");
                // from the raw line: a trailing space asks for the next argument's completions
                String partial = raw.stripLeading().substring(line.indexOf(words[1]) + words[1].length() + 1);
                partial = partial.startsWith("/") ? partial.substring(1) : partial;
                var sender = words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(words[1]);
                print("completions: " + server.tabComplete(sender, partial));
            }
            case "tick" -> {
                int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < ticks; i++) {
                    server.tick();
                }
                print("advanced " + ticks + " tick" + (ticks == 1 ? "" : "s") + " (tick " + server.getCurrentTick() + ")");
            }
            case "wait" -> {
                double seconds = words.length > 1 ? Double.parseDouble(words[1]) : 1;
                long end = System.nanoTime() + (long) (seconds * 1e9);
                long next = System.nanoTime();
                while (System.nanoTime() < end) {
                    server.tick();
                    next += 50_000_000L;
                    long sleep = (next - System.nanoTime()) / 1_000_000L;
                    if (sleep > 0) {
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                print("waited " + seconds + " s (tick " + server.getCurrentTick() + ")");
            }
            default -> {
                act(verb, words, line);
                if (!server.isStopped()) {
                    server.tick();
                }
            }
        }
    }

    private void act(String verb, String[] words, String line) {
        switch (verb) {
            case "join" -> {
                String usage = "join <player> [op] [protocol=<n>] [skin=<texture id>]";
                need(words, 2, usage);
                boolean op = false;
                int protocol = CraftServer.PROTOCOL;
                String skin = null;
                for (String option : List.of(words).subList(2, words.length)) {
                    if (option.equalsIgnoreCase("op")) {
                        op = true;
                    } else if (option.matches("protocol=\\d+")) {
                        protocol = Integer.parseInt(option.substring("protocol=".length()));
                    } else if (option.matches("skin=[a-zA-Z0-9]+")) {
                        skin = option.substring("skin=".length());
                    } else {
                        throw new IllegalArgumentException("usage: " + usage);
                    }
                }
                server.join(words[1], op, protocol, skin);
            }
            case "quit" -> {
                need(words, 2, "quit <player>");
                server.quit(player(words[1]), "Disconnected");
            }
            case "click" -> {
                need(words, 3, "click <player> <raw slot> [left|right|shift|shift_right]");
                ClickType type = switch (words.length > 3 ? words[3].toLowerCase(Locale.ROOT) : "left") {
                    case "right" -> ClickType.RIGHT;
                    case "shift", "shift_left", "shift-left" -> ClickType.SHIFT_LEFT;
                    case "shift_right", "shift-right" -> ClickType.SHIFT_RIGHT;
                    default -> ClickType.LEFT;
                };
                boolean done = player(words[1]).click(Integer.parseInt(words[2]), type);
                print(words[1] + " " + type.name().toLowerCase(Locale.ROOT) + "-clicked slot " + words[2]
                        + (done ? "" : " (cancelled)"));
            }
            case "drag" -> {
                need(words, 3, "drag <player> <raw slot>...");
                List<Integer> slots = new ArrayList<>();
                for (int i = 2; i < words.length; i++) {
                    slots.add(Integer.parseInt(words[i]));
                }
                print(words[1] + " dragged over " + slots + (player(words[1]).drag(slots) ? "" : " (cancelled)"));
            }
            case "close" -> {
                need(words, 2, "close <player>");
                player(words[1]).clientCloseInventory();
            }
            case "move", "tp" -> {
                need(words, 5, verb + " <player> <x> <y> <z>");
                CraftPlayer player = player(words[1]);
                World world = player.getWorld();
                float yaw = player.getLocation().getYaw();
                float pitch = player.getLocation().getPitch();
                // Unlike vanilla's tp, which takes no world argument, a fifth argument here names
                // the target world; a yaw and pitch are read only for move.
                if (verb.equals("tp") && words.length > 5) {
                    world = server.getWorld(words[5]);
                    if (world == null) {
                        throw new IllegalArgumentException("no world " + words[5]);
                    }
                } else if (words.length > 6) {
                    yaw = Float.parseFloat(words[5]);
                    pitch = Float.parseFloat(words[6]);
                }
                Location to = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), yaw, pitch);
                boolean done = verb.equals("tp") ? player.teleport(to) : player.move(to);
                Location at = player.getLocation();
                print(String.format(Locale.ROOT, "%s is at %s %.2f %.2f %.2f%s", player.getName(),
                        at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), done ? "" : " (cancelled)"));
            }
            case "damage" -> {
                need(words, 3, "damage <player|entity id|name> <amount> [<attacker>]");
                if (!(server.findEntity(words[1]) instanceof CraftLivingEntity target)) {
                    throw new IllegalArgumentException("no living entity " + words[1]);
                }
                print(server.damage(target, Double.parseDouble(words[2]),
                        words.length > 3 ? server.findEntity(words[3]) : null));
            }
            case "exp" -> {
                need(words, 3, "exp <player> <amount>");
                print(server.pickUpExp(player(words[1]), Integer.parseInt(words[2])));
            }
            case "respawn" -> {
                need(words, 2, "respawn <player>");
                server.respawn(player(words[1]));
                print(words[1] + " respawned at the spawn");
            }
            case "sneak" -> {
                need(words, 2, "sneak <player>");
                // Only the event is fired and the player's sneaking state is left unchanged even
                // when it is not cancelled, whereas the real server sets the player sneaking after
                // an uncancelled PlayerToggleSneakEvent.
                var event = new org.bukkit.event.player.PlayerToggleSneakEvent(player(words[1]), true);
                server.getPluginManager().callEvent(event);
                print(words[1] + " sneaks" + (event.isCancelled() ? " (cancelled)" : ""));
            }
            case "held" -> {
                need(words, 3, "held <player> <hotbar slot 0-8>");
                CraftPlayer player = player(words[1]);
                CraftInventoryPlayer inventory = (CraftInventoryPlayer) player.getInventory();
                int slot = Integer.parseInt(words[2]);
                if (slot < 0 || slot > 8) {
                    throw new IllegalArgumentException("the hotbar slot is 0 to 8");
                }
                var event = new org.bukkit.event.player.PlayerItemHeldEvent(player, inventory.getHeldItemSlot(), slot);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    inventory.setHeldItemSlot(slot);
                }
                print(words[1] + " holds hotbar slot " + inventory.getHeldItemSlot()
                        + (event.isCancelled() ? " (cancelled)" : ""));
            }
            case "interact" -> {
                need(words, 3, "interact <player> <left|right>");
                var event = new org.bukkit.event.player.PlayerInteractEvent(player(words[1]),
                        Action.valueOf(words[2].toUpperCase(Locale.ROOT) + "_CLICK_AIR"), EquipmentSlot.HAND);
                server.getPluginManager().callEvent(event);
                print(words[1] + " " + words[2].toLowerCase(Locale.ROOT) + "-clicks the air"
                        + (event.isCancelled() ? " (cancelled)" : ""));
            }
            case "spawn" -> spawn(words, line);
            case "effect" -> {
                need(words, 4, "effect <player> <effect> <ticks> [amplifier]");
                PotionEffectType type = CraftPotionEffectType.byName(words[2]);
                if (type == null) {
                    throw new IllegalArgumentException("no effect " + words[2]);
                }
                int amplifier = words.length > 4 ? Integer.parseInt(words[4]) : 0;
                // The duration is taken in ticks, whereas vanilla's effect give takes it in
                // seconds.
                player(words[1]).addPotionEffect(new PotionEffect(type, Integer.parseInt(words[3]), amplifier,
                        false, true, true));
            }
            case "give" -> {
                need(words, 3, "give <player> <material> [amount]");
                Material material = Material.valueOf(words[2].toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
                int amount = words.length > 3 ? Integer.parseInt(words[3]) : 1;
                var left = player(words[1]).getInventory().addItem(new ItemStack(material, amount));
                // Items that do not fit are only reported as "inventory full" and never reach the
                // world, whereas vanilla's give drops the rest at the player's position.
                print("gave " + amount + " " + material + " to " + words[1] + (left.isEmpty() ? "" : " (inventory full)"));
            }
            case "gamemode" -> {
                need(words, 3, "gamemode <player> <mode>");
                // The player comes before the mode here, the reverse of vanilla's gamemode, which
                // takes the mode first and the target after it.
                player(words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
            }
            case "op", "deop" -> {
                need(words, 2, verb + " <player>");
                server.setOp(server.offlineId(words[1]), words[1], verb.equals("op"));
                print((verb.equals("op") ? "Made " : "Made ") + words[1] + (verb.equals("op")
                        ? " a server operator" : " no longer a server operator"));
            }
            case "perm" -> {
                need(words, 4, "perm <player> <node> <true|false|unset>");
                CraftPlayer player = player(words[1]);
                PermissionAttachment attachment = attachments.computeIfAbsent(player,
                        p -> p.addAttachment(server.getPluginManager().getPlugins()[0], words[2], true));
                if (words[3].equalsIgnoreCase("unset")) {
                    attachment.unsetPermission(words[2]);
                } else {
                    attachment.setPermission(words[2], Boolean.parseBoolean(words[3]));
                }
                print("Permission " + words[2] + " of " + words[1] + ": " + words[3].toLowerCase(Locale.ROOT));
            }
            case "sidebar" -> {
                need(words, 3, "sidebar <player> <title>");
                CraftPlayer player = player(words[1]);
                var board = ((CraftScoreboard) player.getScoreboard()).getHandle();
                String title = String.join(" ", List.of(words).subList(2, words.length));
                var objective = new ScoreboardObjective(board, "sidebar", new ChatComponentText(title));
                board.setDisplaySlot(1, objective);
                player.sendPacket(new PacketPlayOutScoreboardObjective(objective, 0));
                player.sendPacket(new PacketPlayOutScoreboardDisplayObjective(1, objective));
                print("Sidebar of " + words[1] + ": " + title);
            }
            case "pack" -> {
                need(words, 3, "pack <player> <status>");
                player(words[1]).setResourcePackStatus(PlayerResourcePackStatusEvent.Status.valueOf(
                        words[2].toUpperCase(Locale.ROOT).replace('-', '_')));
            }
            default -> {
                String command = line.startsWith("/") ? line.substring(1) : line;
                if (!server.dispatchCommand(server.getConsoleSender(), command)) {
                    print("Unknown command. Type \"help\" for help.");
                }
            }
        }
    }

    private void spawn(String[] words, String line) {
        need(words, 2, "spawn <type> [x y z] [name=..] [tag=..]");
        EntityType type = EntityType.valueOf(words[1].toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
        World world = server.getWorlds().get(0);
        Location at = world.getSpawnLocation();
        if (words.length > 4 && !words[2].contains("=")) {
            at = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]));
        }
        CraftLivingEntity entity = server.spawn(type, at);
        Matcher options = OPTION.matcher(line);
        while (options.find()) {
            String value = options.group(2).replace("\"", "");
            switch (options.group(1)) {
                case "name" -> entity.customName(Component.text(value));
                case "tag" -> entity.getScoreboardTags().add(value);
                default -> {
                    int split = value.indexOf('=');
                    if (split < 0) {
                        throw new IllegalArgumentException("data=<namespace:key>=<text>");
                    }
                    ((CraftPersistentDataContainer) entity.getPersistentDataContainer()).set(
                            NamespacedKey.fromString(value.substring(0, split)), PersistentDataType.STRING,
                            value.substring(split + 1));
                }
            }
        }
        print("spawned " + describe(entity));
    }

    private void entities() {
        for (CraftWorld world : server.getCraftWorlds()) {
            for (CraftEntity entity : world.getEntityList()) {
                print(describe(entity));
            }
        }
    }

    private static String describe(CraftEntity entity) {
        Location at = entity.getLocation();
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "#%d %s \"%s\" at %s %.1f %.1f %.1f",
                entity.getEntityId(), entity.getType(), entity.getName(), at.getWorld().getName(), at.getX(),
                at.getY(), at.getZ()));
        if (entity instanceof CraftLivingEntity living) {
            text.append(String.format(Locale.ROOT, ", health %.1f/%.1f", living.getHealth(), living.getMaxHealth()));
        }
        if (!entity.getScoreboardTags().isEmpty()) {
            text.append(", tags ").append(entity.getScoreboardTags());
        }
        return text.toString();
    }

    private void show(CraftPlayer player) {
        Location at = player.getLocation();
        print(String.format(Locale.ROOT, "%s%s: %s at %s %.2f %.2f %.2f, health %.1f/%.1f, food %d, level %d,"
                + " %s%s", player.getName(), player.isOp() ? " (op)" : "", player.getGameMode(),
                at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), player.getHealth(), player.getMaxHealth(),
                player.getFoodLevel(), player.getLevel(), player.isDead() ? "dead" : "alive",
                player.getActivePotionEffects().isEmpty() ? "" : ", effects " + player.getActivePotionEffects()
                        .stream().map(e -> e.getType().getName() + " " + (e.getAmplifier() + 1) + " ("
                                + e.getDuration() + " ticks)").toList()));
        ClientView client = player.getClient();
        client.describe().forEach(this::print);
    }

    private CraftPlayer player(String name) {
        CraftPlayer player = server.player(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static void need(String[] words, int count, String usage) {
        if (words.length < count) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    private void print(String text) {
        for (String line : text.split("\n")) {
            server.echo(line);
        }
    }
}
