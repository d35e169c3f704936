// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.adventure.PaperAdventure;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutCloseWindow;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.network.protocol.game.PacketPlayOutResourcePackSend;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardDisplayObjective;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardObjective;
import net.minecraft.network.protocol.game.PacketPlayOutSetSlot;
import net.minecraft.network.protocol.game.PacketPlayOutWindowItems;
import net.minecraft.world.item.ItemStack;

import org.bukkit.Particle;
import org.bukkit.craftbukkit.v1_17_R1.util.Texts;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * What one player's client has received: chat lines, action bar, title, boss bars, sounds and particles (recorded
 * by the server), and the packets that came out of the end of the connection's pipeline (open window with its title
 * and items, scoreboard sidebar, resource pack).
 */
public final class ClientView {
    private static final int SIDEBAR_SLOT = 1;

    private final List<String> chat = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> particles = new ArrayList<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final Map<String, Integer> packetCounts = new LinkedHashMap<>();
    private final List<Packet<?>> packets = new ArrayList<>();
    private final Map<String, Component> objectives = new LinkedHashMap<>();
    private String sidebarObjective;
    private Component actionBar;
    private Component title;
    private Component subtitle;
    private int windowId = -1;
    private String windowType;
    private Component windowTitle;
    private List<ItemStack> windowItems = new ArrayList<>();
    private List<ItemStack> inventoryItems = new ArrayList<>();
    private PacketPlayOutResourcePackSend resourcePack;
    private String kickMessage;

    public synchronized void chat(Component message) {
        chat.add(Texts.plain(message));
        chatCommands(message);
    }

    /** Keeps the commands of the chat's click buttons (what the player runs by clicking them). */
    private void chatCommands(Component part) {
        ClickEvent click = part.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) {
            commands.add(click.value());
        }
        part.children().forEach(this::chatCommands);
    }

    public synchronized List<String> chatCommands() {
        return List.copyOf(commands);
    }

    public synchronized void actionBar(Component message) {
        actionBar = message;
    }

    public synchronized void title(Component title, Component subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public synchronized void showBossBar(BossBar bar) {
        if (!bossBars.contains(bar)) {
            bossBars.add(bar);
        }
    }

    public synchronized void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
    }

    public synchronized void sound(String sound) {
        sounds.add(sound);
    }

    public synchronized void particle(Particle particle, double x, double y, double z, int count) {
        particles.add(String.format("%s x%d at %.1f %.1f %.1f", particle, count, x, y, z));
    }

    public synchronized void kicked(Component message) {
        kickMessage = Texts.plain(message);
    }

    /** A packet that reached the end of the pipeline. */
    public synchronized void receive(Object message) {
        if (!(message instanceof Packet<?> packet)) {
            packetCounts.merge(message.getClass().getSimpleName(), 1, Integer::sum);
            return;
        }
        packets.add(packet);
        packetCounts.merge(packet.getClass().getSimpleName(), 1, Integer::sum);
        if (packet instanceof PacketPlayOutOpenWindow open) {
            windowId = open.b();
            windowType = String.valueOf(open.c());
            windowTitle = PaperAdventure.asAdventure(open.d());
            windowItems = new ArrayList<>();
        } else if (packet instanceof PacketPlayOutWindowItems items) {
            if (items.b() == 0) {
                inventoryItems = new ArrayList<>(items.c());
            } else if (items.b() == windowId) {
                windowItems = new ArrayList<>(items.c());
            }
        } else if (packet instanceof PacketPlayOutSetSlot slot) {
            List<ItemStack> target = slot.b() == 0 ? inventoryItems : slot.b() == windowId ? windowItems : null;
            if (target != null && slot.c() >= 0) {
                while (target.size() <= slot.c()) {
                    target.add(ItemStack.b);
                }
                target.set(slot.c(), slot.d());
            }
        } else if (packet instanceof PacketPlayOutCloseWindow close) {
            if (close.b() == windowId) {
                closeWindow();
            }
        } else if (packet instanceof PacketPlayOutResourcePackSend pack) {
            resourcePack = pack;
        } else if (packet instanceof PacketPlayOutScoreboardObjective objective) {
            if (objective.d() == 1) {
                objectives.remove(objective.b());
            } else {
                objectives.put(objective.b(), PaperAdventure.asAdventure(objective.c()));
            }
        } else if (packet instanceof PacketPlayOutScoreboardDisplayObjective display && display.b() == SIDEBAR_SLOT) {
            sidebarObjective = display.c().isEmpty() ? null : display.c();
        }
    }

    /** The client closed its window itself. */
    public synchronized void closeWindow() {
        windowId = -1;
        windowType = null;
        windowTitle = null;
        windowItems = new ArrayList<>();
    }

    public synchronized List<String> chat() {
        return List.copyOf(chat);
    }

    public synchronized String actionBar() {
        return actionBar == null ? null : Texts.plain(actionBar);
    }

    public synchronized List<String> bossBars() {
        List<String> bars = new ArrayList<>();
        for (BossBar bar : bossBars) {
            bars.add(Texts.plain(bar.name()) + String.format(" [%.2f %s %s]", bar.progress(), bar.color(), bar.overlay())
                    .toLowerCase(java.util.Locale.ROOT));
        }
        return bars;
    }

    /** The boss bars' names as the client draws them (with their colours and fonts). */
    public synchronized List<Component> bossBarNames() {
        return bossBars.stream().map(BossBar::name).toList();
    }

    /** The open window's title as shown, or null when no window is open. */
    public synchronized String windowTitle() {
        return windowTitle == null ? null : Texts.plain(windowTitle);
    }

    /** The open window's slots (top inventory first, then the player's), as the client shows them. */
    public synchronized List<ItemStack> windowItems() {
        return List.copyOf(windowItems);
    }

    /** The player's own window (0: crafting 0-4, armor 5-8, main 9-35, hotbar 36-44, off hand 45) as shown. */
    public synchronized List<ItemStack> inventoryItems() {
        return List.copyOf(inventoryItems);
    }

    public synchronized String sidebar() {
        if (sidebarObjective == null) {
            return null;
        }
        Component name = objectives.get(sidebarObjective);
        return name == null ? sidebarObjective : Texts.plain(name);
    }

    public synchronized PacketPlayOutResourcePackSend resourcePack() {
        return resourcePack;
    }

    public synchronized List<Packet<?>> packets() {
        return List.copyOf(packets);
    }

    public synchronized List<String> sounds() {
        return List.copyOf(sounds);
    }

    public synchronized List<String> particles() {
        return List.copyOf(particles);
    }

    public synchronized String kickMessage() {
        return kickMessage;
    }

    /** What {@code show <player>} prints about the client. */
    public synchronized List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add("chat (" + chat.size() + " lines" + (chat.size() > 20 ? ", last 20" : "") + "):");
        chat.subList(Math.max(0, chat.size() - 20), chat.size()).forEach(line -> lines.add("  " + line));
        if (!commands.isEmpty()) {
            lines.add("chat buttons: " + String.join(", ", commands.subList(Math.max(0, commands.size() - 6), commands.size())));
        }
        lines.add("action bar: " + (actionBar == null ? "-" : Texts.plain(actionBar)));
        if (title != null) {
            lines.add("title: " + Texts.plain(title) + (subtitle == null ? "" : " / " + Texts.plain(subtitle)));
        }
        lines.add("boss bars: " + (bossBars.isEmpty() ? "-" : ""));
        bossBars().forEach(bar -> lines.add("  " + bar));
        if (windowTitle == null) {
            lines.add("open inventory: -");
        } else {
            lines.add("open inventory: \"" + Texts.plain(windowTitle) + "\" (" + windowType + ", window " + windowId + ")");
            for (int slot = 0; slot < windowItems.size(); slot++) {
                ItemStack item = windowItems.get(slot);
                if (!item.isEmpty()) {
                    lines.add("  " + slot + ": " + describe(item.getBukkitStack()));
                }
            }
        }
        List<String> own = new ArrayList<>();
        for (int slot = 0; slot < inventoryItems.size(); slot++) {
            if (!inventoryItems.get(slot).isEmpty()) {
                own.add(slot + ": " + describe(inventoryItems.get(slot).getBukkitStack()));
            }
        }
        lines.add("player inventory (window 0): " + (own.isEmpty() ? "-" : ""));
        own.forEach(item -> lines.add("  " + item));
        lines.add("sidebar: " + (sidebar() == null ? "-" : sidebar()));
        lines.add("resource pack: " + (resourcePack == null ? "-" : resourcePack.b() + " sha1=" + resourcePack.c()
                + (resourcePack.d() ? " required" : "") + (resourcePack.e() == null ? ""
                : " prompt=\"" + Texts.plain(PaperAdventure.asAdventure(resourcePack.e())) + "\"")));
        if (!sounds.isEmpty()) {
            lines.add("sounds: " + String.join(", ", sounds.subList(Math.max(0, sounds.size() - 10), sounds.size())));
        }
        if (!particles.isEmpty()) {
            lines.add("particles: " + String.join(", ",
                    particles.subList(Math.max(0, particles.size() - 5), particles.size())));
        }
        if (kickMessage != null) {
            lines.add("kicked: " + kickMessage);
        }
        StringBuilder counts = new StringBuilder();
        packetCounts.forEach((name, count) -> counts.append(counts.length() == 0 ? "" : ", ").append(name)
                .append(" x").append(count));
        lines.add("packets received: " + (counts.length() == 0 ? "-" : counts));
        return Collections.unmodifiableList(lines);
    }

    /** One item as the console prints it: type, amount, name, custom model data and lore. */
    public static String describe(org.bukkit.inventory.ItemStack stack) {
        StringBuilder out = new StringBuilder(stack.getType() + " x" + stack.getAmount());
        if (stack.hasItemMeta()) {
            ItemMeta meta = stack.getItemMeta();
            if (meta.hasDisplayName()) {
                out.append(" \"").append(Texts.plain(meta.displayName())).append('"');
            }
            if (meta.hasCustomModelData()) {
                out.append(" model=").append(meta.getCustomModelData());
            }
            if (meta instanceof org.bukkit.craftbukkit.v1_17_R1.inventory.CraftMetaItem craft && !craft.lore().isEmpty()) {
                List<String> lore = new ArrayList<>();
                craft.lore().forEach(line -> lore.add(Texts.plain(line)));
                out.append(" lore=").append(lore);
            }
        }
        return out.toString();
    }
}
