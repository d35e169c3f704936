// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import io.netty.channel.embedded.EmbeddedChannel;
import io.papermc.paper.adventure.PaperAdventure;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.minecraft.core.NonNullList;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutCloseWindow;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEffect;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.network.protocol.game.PacketPlayOutResourcePackSend;
import net.minecraft.network.protocol.game.PacketPlayOutSetSlot;
import net.minecraft.network.protocol.game.PacketPlayOutWindowItems;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectList;
import net.minecraft.world.inventory.Container;
import net.minecraft.world.inventory.Containers;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.craftbukkit.v1_17_R1.ClientView;
import org.bukkit.craftbukkit.v1_17_R1.CraftServer;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftInventoryPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_17_R1.profile.CraftPlayerProfile;
import org.bukkit.craftbukkit.v1_17_R1.util.Texts;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Scoreboard;

/**
 * An online player. Its server entity's connection writes packets into a netty EmbeddedChannel whose last handler
 * is "packet_handler"; what comes out at the channel's end is what the client received ({@link #getClient()}).
 * Chat, action bar, titles, boss bars, sounds and particles are recorded on the client directly.
 */
public class CraftPlayer extends CraftLivingEntity implements Player {
    private final String name;
    private final ClientView client = new ClientView();
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private final CraftInventoryPlayer inventory = new CraftInventoryPlayer(this);
    private final CraftInventoryView ownView;
    private final Container ownContainer = new Container(null, 0) { };
    private volatile CraftInventoryView openView;
    private volatile ItemStack cursor;
    private List<ItemStack> sentSlots;
    private ItemStack sentCursor;
    private int windowCounter;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile int foodLevel = 20;
    private volatile int totalExp;
    private volatile Location compassTarget;
    private volatile Scoreboard scoreboard;
    private volatile PlayerResourcePackStatusEvent.Status packStatus;
    private volatile int protocol = CraftServer.PROTOCOL;
    private volatile String skin;

    public CraftPlayer(CraftServer server, String name, UUID uuid, Location location) {
        super(server, new EntityPlayer(), EntityType.PLAYER, uuid, location, 20);
        this.name = name;
        this.ownView = new CraftInventoryView(this,
                new CraftInventory(this, InventoryType.CRAFTING, 5, Component.text("Crafting")), inventory, 0);
        this.scoreboard = server.getMainScoreboard();
        this.compassTarget = location.getWorld().getSpawnLocation();
        NetworkManager network = new NetworkManager();
        network.k = channel;
        channel.pipeline().addLast("packet_handler", network);
        new PlayerConnection(network, getHandle());
        getHandle().bV = ownContainer;
    }

    @Override
    public EntityPlayer getHandle() {
        return (EntityPlayer) entity;
    }

    public ClientView getClient() {
        flushConnection();
        return client;
    }

    public void sendPacket(Packet<?> packet) {
        getHandle().b.sendPacket(packet);
    }

    /** Runs the channel's pending tasks and moves what reached the end of the pipeline to the client. */
    public synchronized void flushConnection() {
        try {
            channel.runPendingTasks();
            channel.checkException();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Exception in the connection of " + name, t);
        }
        Object message;
        while ((message = channel.readOutbound()) != null) {
            client.receive(message);
        }
    }

    public void disconnect() {
        flushConnection();
        channel.close();
        flushConnection();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return server.isOp(getUniqueId());
    }

    public void setOp(boolean op) {
        server.setOp(getUniqueId(), name, op);
    }

    // messages, titles, boss bars, sounds, particles

    @Override
    public void sendMessage(String message) {
        sendMessage(Texts.legacy(message));
    }

    @Override
    public void sendMessage(Component message) {
        client.chat(message);
        // The message is also echoed to the server's output with the player's name, which the real
        // server does not do.
        server.echo("(to " + name + ") " + Texts.plain(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        // The sender and the chat or system type are ignored here, while the real server passes
        // both to the client.
        sendMessage(message);
    }

    @Override
    public void sendActionBar(Component message) {
        client.actionBar(message);
    }

    @Override
    public void showTitle(Title title) {
        client.title(title.title(), title.subtitle());
    }

    @Override
    public void showBossBar(BossBar bar) {
        client.showBossBar(bar);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        client.hideBossBar(bar);
    }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound) {
        client.sound(sound.name().asString());
    }

    @Override
    public void playSound(net.kyori.adventure.sound.Sound sound, double x, double y, double z) {
        client.sound(sound.name().asString());
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Only the sound's name is recorded; location, volume and pitch are dropped, where the
        // real server sends them all to the client.
        client.sound(sound.name());
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra) {
        // Offsets and the extra value are ignored here; only type, position and count are
        // recorded.
        client.particle(particle, x, y, z, count);
    }

    @Override
    @Deprecated
    public void kickPlayer(String message) {
        kick(Texts.legacy(message == null ? "" : message));
    }

    @Override
    public void kick(Component message) {
        client.kicked(message == null ? Component.text("Kicked from server") : message);
        server.quit(this, "kicked: " + Texts.plain(message));
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /**
     * Does nothing here; CraftBukkit writes the player's data to the world's player-data storage.
     */
    @Override
    public void saveData() {
    }

    // position

    @Override
    public boolean teleport(Location to) {
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, to.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null || isDead()) {
            return false;
        }
        if (openView != null) {
            closeInventory();
        }
        setLocation(event.getTo());
        if (from.getWorld() != event.getTo().getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        }
        return true;
    }

    /** A move by the client: raises PlayerMoveEvent; a cancelled move leaves the player where it was. */
    public boolean move(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        setLocation(event.getTo());
        return true;
    }

    @Override
    public void setCompassTarget(Location loc) {
        compassTarget = loc == null ? null : loc.clone();
    }

    @Override
    public Location getCompassTarget() {
        return compassTarget == null ? null : compassTarget.clone();
    }

    // state

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        // A null mode is not rejected here: unless the current mode is already null, the event
        // fires and null is stored, where CraftBukkit throws IllegalArgumentException.
        if (mode == gameMode) {
            return;
        }
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            gameMode = mode;
        }
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int level) {
        // Clamped to 0–20 here; CraftBukkit stores the value as given.
        foodLevel = Math.max(0, Math.min(20, level));
    }

    @Override
    public void giveExp(int amount) {
        totalExp = Math.max(0, totalExp + amount);
    }

    public int getTotalExperience() {
        return totalExp;
    }

    public int getLevel() {
        // Level and progress are derived from the total alone here, so they cannot be set apart
        // from it as on the real server; for example a total of 20 spends 7 on level 0 and 9 on
        // level 1, leaving 4 of the 11 needed, so level 2 and progress 4/11.
        int level = 0;
        int left = totalExp;
        while (left >= expToLevel(level)) {
            left -= expToLevel(level++);
        }
        return level;
    }

    public float getExp() {
        int left = totalExp;
        int level = 0;
        while (left >= expToLevel(level)) {
            left -= expToLevel(level++);
        }
        return (float) left / expToLevel(level);
    }

    private static int expToLevel(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        super.addPotionEffect(effect);
        MobEffectList type = MobEffectList.fromId(effect.getType().getId());
        if (type != null) {
            sendPacket(new PacketPlayOutEntityEffect(getEntityId(), new MobEffect(type, effect.getDuration(),
                    effect.getAmplifier(), effect.isAmbient(), effect.hasParticles(), effect.hasIcon())));
        }
        return true;
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        if (scoreboard == null) {
            throw new IllegalArgumentException("Scoreboard cannot be null");
        }
        this.scoreboard = scoreboard;
    }

    @Override
    public boolean canSee(Player player) {
        // Always true here; the real server gives false for a player hidden from this one.
        return true;
    }

    @Override
    public PlayerResourcePackStatusEvent.Status getResourcePackStatus() {
        return packStatus;
    }

    /** The client answered a resource-pack request. */
    public void setResourcePackStatus(PlayerResourcePackStatusEvent.Status status) {
        packStatus = status;
        server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(this, status));
    }

    @Override
    public void setResourcePack(String url, byte[] hash) {
        setResourcePack(url, hash, null, false);
    }

    @Override
    public void setResourcePack(String url, byte[] hash, Component prompt, boolean force) {
        // A null hash is sent as an empty string here; CraftBukkit rejects a null hash and one
        // that is not 20 bytes long.
        sendPacket(new PacketPlayOutResourcePackSend(url, hash == null ? "" : HexFormat.of().formatHex(hash), force,
                prompt == null ? null : PaperAdventure.asVanilla(prompt)));
    }

    /** The client the player joins with: its network protocol and its skin's texture id (null: no skin). */
    public void client(int protocol, String skin) {
        this.protocol = protocol;
        this.skin = skin;
    }

    public int protocol() {
        return protocol;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        CraftPlayerProfile profile = new CraftPlayerProfile(getUniqueId(), name);
        if (skin != null) {
            String textures = "{\"profileName\":\"" + name + "\",\"textures\":{\"SKIN\":{\"url\":"
                    + "\"http://textures.minecraft.net/texture/" + skin + "\"}}}";
            profile.getProperties().add(new ProfileProperty("textures",
                    Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8))));
        }
        return profile;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.hasPlayedBefore(getUniqueId());
    }

    @Override
    public MainHand getMainHand() {
        // Fixed to RIGHT here; the real server reports the hand chosen in the client's settings.
        return MainHand.RIGHT;
    }

    // inventories

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        CraftInventoryView view = openView;
        return view != null ? view : ownView;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!(inventory instanceof CraftInventory top)) {
            throw new IllegalArgumentException("Not an inventory of this server: " + inventory);
        }
        if (openView != null) {
            handleClose(false);
        }
        int id = windowCounter = windowCounter % 100 + 1;
        CraftInventoryView view = new CraftInventoryView(this, top, this.inventory, id);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        Containers<?> type = menuType(top);
        openView = view;
        getHandle().bV = new Container(type, id) { };
        sendPacket(new PacketPlayOutOpenWindow(id, type, PaperAdventure.asVanilla(top.title())));
        sendWindowItems();
        return view;
    }

    private static Containers<?> menuType(CraftInventory top) {
        if (top.getType() == InventoryType.HOPPER) {
            return Containers.p;
        }
        return switch ((top.getSize() + 8) / 9) {
            case 1 -> Containers.a;
            case 2 -> Containers.b;
            case 3 -> Containers.c;
            case 4 -> Containers.d;
            case 5 -> Containers.e;
            default -> Containers.f;
        };
    }

    @Override
    public void closeInventory() {
        if (openView != null) {
            int id = openView.getWindowId();
            handleClose(true);
            sendPacket(new PacketPlayOutCloseWindow(id));
        }
    }

    /** The client closed its open window. */
    public void clientCloseInventory() {
        if (openView != null) {
            client.closeWindow();
            handleClose(true);
        }
    }

    private void handleClose(boolean returnCursor) {
        CraftInventoryView view = openView;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) {
            openView = null;
            getHandle().bV = ownContainer;
            sentSlots = null;
        }
        if (returnCursor && cursor != null) {
            inventory.addItem(cursor);
            cursor = null;
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR, 0) : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public void updateInventory() {
        sendWindowItems();
    }

    /** The slots of the open window as the server has them (raw slot order). */
    private List<ItemStack> windowContents() {
        CraftInventoryView view = (CraftInventoryView) getOpenInventory();
        List<ItemStack> slots = new ArrayList<>();
        for (int raw = 0; raw < view.countSlots(); raw++) {
            ItemStack item = view.getInventory(raw).getItem(view.convertSlot(raw));
            slots.add(item == null ? null : item.clone());
        }
        return slots;
    }

    private int windowId() {
        CraftInventoryView view = openView;
        return view == null ? 0 : view.getWindowId();
    }

    /** Sends the open window's full contents and the cursor. */
    public synchronized void sendWindowItems() {
        List<ItemStack> slots = windowContents();
        NonNullList<net.minecraft.world.item.ItemStack> items = NonNullList.a();
        slots.forEach(item -> items.add(CraftItemStack.asNMSCopy(item)));
        sendPacket(new PacketPlayOutWindowItems(windowId(), items));
        sentSlots = slots;
        sendPacket(new PacketPlayOutSetSlot(-1, -1, CraftItemStack.asNMSCopy(cursor)));
        sentCursor = cursor == null ? null : cursor.clone();
    }

    /** Sends the slots that changed since they were last sent (the server does this every tick). */
    public synchronized void syncWindow() {
        List<ItemStack> slots = windowContents();
        if (sentSlots == null || sentSlots.size() != slots.size()) {
            sendWindowItems();
            return;
        }
        for (int slot = 0; slot < slots.size(); slot++) {
            if (!Objects.equals(slots.get(slot), sentSlots.get(slot))) {
                sendPacket(new PacketPlayOutSetSlot(windowId(), slot, CraftItemStack.asNMSCopy(slots.get(slot))));
                sentSlots.set(slot, slots.get(slot));
            }
        }
        if (!Objects.equals(cursor, sentCursor)) {
            sendPacket(new PacketPlayOutSetSlot(-1, -1, CraftItemStack.asNMSCopy(cursor)));
            sentCursor = cursor == null ? null : cursor.clone();
        }
    }

    /** A click of the client on a raw slot of its open window: raises InventoryClickEvent, then moves items. */
    public boolean click(int rawSlot, ClickType type) {
        CraftInventoryView view = (CraftInventoryView) getOpenInventory();
        Inventory clicked = view.getInventory(rawSlot);
        if (clicked == null) {
            throw new IllegalArgumentException("raw slot " + rawSlot + " is outside the window (0-"
                    + (view.countSlots() - 1) + ")");
        }
        int slot = view.convertSlot(rawSlot);
        InventoryClickEvent event = new InventoryClickEvent(view, clicked, slot, rawSlot, type);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            sendWindowItems();
            return false;
        }
        if (getOpenInventory() == view) {
            applyClick(view, clicked, slot, type);
        }
        return true;
    }

    /**
     * Only shift-click and the left or right pick, place and swap are modelled; any other click
     * type, such as a number key, drop or double click, takes the left-click path, unlike on the
     * real server.
     */
    private void applyClick(CraftInventoryView view, Inventory clicked, int slot, ClickType type) {
        ItemStack current = clicked.getItem(slot);
        if (type.isShiftClick()) {
            // With only the player's own inventory open, a shift-click does nothing here, where
            // the real server moves the stack between hotbar and main inventory or into armor
            // slots.
            if (current != null && view.getType() != InventoryType.CRAFTING) {
                Inventory target = clicked == view.getTopInventory() ? inventory : view.getTopInventory();
                ItemStack rest = target.addItem(current.clone()).get(0);
                clicked.setItem(slot, rest);
            }
            return;
        }
        if (cursor == null) {
            if (current != null) {
                int take = type.isRightClick() ? (current.getAmount() + 1) / 2 : current.getAmount();
                cursor = current.clone();
                cursor.setAmount(take);
                current.setAmount(current.getAmount() - take);
                clicked.setItem(slot, current.getAmount() > 0 ? current : null);
            }
            return;
        }
        if (current == null || current.isSimilar(cursor)) {
            int present = current == null ? 0 : current.getAmount();
            int move = Math.min(type.isRightClick() ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - present);
            if (move > 0) {
                ItemStack placed = cursor.clone();
                placed.setAmount(present + move);
                clicked.setItem(slot, placed);
                cursor.setAmount(cursor.getAmount() - move);
                if (cursor.getAmount() <= 0) {
                    cursor = null;
                }
            }
            return;
        }
        ItemStack held = cursor;
        cursor = current.clone();
        clicked.setItem(slot, held);
    }

    /** A drag of the cursor over raw slots: raises InventoryDragEvent, then spreads the cursor evenly. */
    public boolean drag(List<Integer> rawSlots) {
        CraftInventoryView view = (CraftInventoryView) getOpenInventory();
        InventoryDragEvent event = new InventoryDragEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            sendWindowItems();
            return false;
        }
        if (cursor == null || rawSlots.isEmpty()) {
            return true;
        }
        // Always splits evenly, as a left drag does; the real server also has the right drag, one
        // item per slot. With fewer items than slots each slot gets 1 until the cursor runs out: 2
        // items over 3 slots fill only the first two.
        int each = Math.max(1, cursor.getAmount() / rawSlots.size());
        for (int raw : rawSlots) {
            Inventory target = view.getInventory(raw);
            if (target == null || cursor == null) {
                continue;
            }
            int slot = view.convertSlot(raw);
            ItemStack current = target.getItem(slot);
            if (current != null && !current.isSimilar(cursor)) {
                continue;
            }
            int present = current == null ? 0 : current.getAmount();
            int move = Math.min(Math.min(each, cursor.getAmount()), cursor.getMaxStackSize() - present);
            ItemStack placed = cursor.clone();
            placed.setAmount(present + move);
            target.setItem(slot, placed);
            cursor.setAmount(cursor.getAmount() - move);
            if (cursor.getAmount() <= 0) {
                cursor = null;
            }
        }
        return true;
    }

    public void respawned(Location at) {
        setDead(false);
        setHealth(getMaxHealth());
        foodLevel = 20;
        setLocation(at);
    }

    public void died() {
        setDead(true);
    }

    @Override
    public boolean isValid() {
        return !isDead() && (isOnline() || super.isValid()); // a player-type NPC (Citizens) is valid while in its world
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + name + '}';
    }

    /** The world of the player as the server's world type. */
    public CraftWorld getCraftWorld() {
        return (CraftWorld) getWorld();
    }
}
