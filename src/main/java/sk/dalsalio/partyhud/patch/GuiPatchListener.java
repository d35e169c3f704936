/*
 * Replaces and extends several of the plugin's inventory menus by listening to open, click and
 * close events. When a GuiHolder menu of type SELECT_SOURCE or MY_PARTY opens, it is swapped one
 * tick later for a menu built here under a PatchHolder. INVITES menus get pending friend requests
 * injected, and FRIENDS and CREATE_MODE menus get new lore or icons. Clicks on PatchHolder menus
 * go through handlePatchMenuClick to a handler chosen by the holder's menu and page, while some
 * GuiHolder slots are remapped or handled here. State shared between events is the request store,
 * the per-viewer map of injected request slots, and two guard sets that stop duplicate redirects.
 */
package sk.dalsalio.partyhud.patch;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.partyhud.friends.FriendRequestChat;
import sk.dalsalio.partyhud.friends.FriendService;
import sk.dalsalio.partyhud.invite.InviteService;
import sk.dalsalio.partyhud.locator.LocatorService;
import sk.dalsalio.partyhud.party.Party;
import sk.dalsalio.partyhud.party.PartyService;
import sk.dalsalio.partyhud.ui.GuiHolder;
import sk.dalsalio.partyhud.ui.GuiService;
import sk.dalsalio.partyhud.ui.GuiType;
import sk.dalsalio.partyhud.util.ItemUtil;

/**
 * Needs the plugin, or the object returned by its party() method, to declare fields named
 * partyService and inviteService; construction fails with IllegalStateException otherwise.
 */
public final class GuiPatchListener implements Listener {


    /**
     * Custom model data values for the create-party icons that patchCreatePartyMenu puts at slots
     * 11 and 15.
     */
    private static final int CMD_CREATE_PRIVATE_W3 = 13009;
    private static final int CMD_CREATE_PUBLIC_W3  = 13010;

    private final Plugin plugin;
    private final GuiService guiService;
    private final FriendService friendService;

    /**
     * Pending friend requests, handed to FriendRequestBridge in the constructor, so the bridge and
     * this listener work on the same store.
     */
    private final FriendRequestStore requests = new FriendRequestStore();
    /**
     * Per viewer, maps an INVITES slot to the sender of the request shown there.
     * injectFriendRequests writes it, click handlers read it, and closing any GuiHolder menu
     * removes it.
     */
    private final Map<UUID, Map<Integer, UUID>> inviteFriendSlots = new ConcurrentHashMap<>();

    private final PartyService partyService;
    private final InviteService inviteService;


    /**
     * Viewers with a MY_PARTY redirect already scheduled; add returns false while one is pending,
     * so several open events in a tick schedule a single redirect.
     */
    private final Set<UUID> swappingMyParty = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Same guard as swappingMyParty, for the SELECT_SOURCE redirect.
     */
    private final Set<UUID> redirectingSelectSource = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public GuiPatchListener(Plugin plugin, GuiService guiService, FriendService friendService) {
        this.plugin = plugin;
        this.guiService = guiService;
        this.friendService = friendService;
        // Links the bridge to this store before any event can arrive.
        FriendRequestBridge.init(requests, friendService);
        FriendRequestBridge.attachListener(this);

        // Read once here, so a missing field fails at startup and not on the first click.
        this.partyService = reflectField(plugin, "partyService", PartyService.class);
        this.inviteService = reflectField(plugin, "inviteService", InviteService.class);

    }

    /**
     * When owner is a DalsalioHUD, the field is looked up on the object from its party() method
     * instead. getDeclaredField sees only fields declared on that exact class, not inherited ones.
     * Any failure, including a type mismatch from cast, is wrapped in IllegalStateException naming
     * the field and the class searched.
     */
    private static <T> T reflectField(Object owner, String fieldName, Class<T> type) {
        Object o = owner;
        try {
            if (o instanceof DalsalioHUD eh) o = eh.party();
            Field f = o.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            return type.cast(f.get(o));
        } catch (Throwable t) {
            throw new IllegalStateException("Cannot access field " + fieldName + " on " + o.getClass().getName(), t);
        }
    }

    /**
     * Runs at MONITOR, after other handlers, and never cancels. Menu replacements and edits are
     * scheduled for the next tick so they happen after this open has completed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onGuiOpen(InventoryOpenEvent e) {
        Inventory inv = e.getInventory();
        InventoryHolder holder = inv.getHolder();
        // Only player viewers are patched.
        if (!(e.getPlayer() instanceof Player p)) return;

        // SELECT_SOURCE is replaced with the My Party invite-source menu. The replacement has a
        // PatchHolder, so its own open event matches none of these branches and does not loop.
        if (holder instanceof GuiHolder gh && gh.getType() == GuiType.SELECT_SOURCE) {
            UUID uuid = p.getUniqueId();
            if (redirectingSelectSource.add(uuid)) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        openMyPartyInviteFrom(p);
                    } finally {
                        redirectingSelectSource.remove(uuid);
                    }
                });
            }
            // Returning here keeps the later patches from touching a menu that is about to be
            // replaced.
            return;
        }

        if (holder instanceof GuiHolder gh && gh.getType() == GuiType.MY_PARTY) {
            UUID uuid = p.getUniqueId();
            if (swappingMyParty.add(uuid)) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try { openMyPartyV2(p); } finally { swappingMyParty.remove(uuid); }
                });
            }
            return;
        }

        if (holder instanceof GuiHolder gh) {
            // Runs at once, writing request heads into the inventory being opened.
            if (gh.getType() == GuiType.INVITES) injectFriendRequests(p, inv);
            // Deferred one tick, so it edits whatever the inventory holds at that point.
            if (gh.getType() == GuiType.FRIENDS) Bukkit.getScheduler().runTask(plugin, () -> patchAddFriendDescription(inv));
        }
        if (holder instanceof GuiHolder gh && gh.getType() == GuiType.CREATE_MODE)
            Bukkit.getScheduler().runTask(plugin, () -> patchCreatePartyMenu(inv));

        if (holder instanceof GuiHolder gh && gh.getType() == GuiType.OPEN_PARTIES)
            Bukkit.getScheduler().runTask(plugin, () -> patchPublicPartiesMenu(inv));
    }
    /**
     * Looks at slots 48 to 50 for an item whose display name, with colours stripped, is "Add
     * Friend" in any case, and replaces its lore. The changed meta is set back on the item and the
     * item put back in the slot so the inventory shows the change.
     */
    private static void patchAddFriendDescription(Inventory inv) {
        int[] slots = {48, 49, 50};
        for (int slot : slots) {
            ItemStack it = inv.getItem(slot);
            if (it == null) continue;

            ItemMeta m = it.getItemMeta();
            if (m == null || !m.hasDisplayName()) continue;

            String name = stripColor(m.getDisplayName());
            if (name.equalsIgnoreCase("Add Friend")) {
                m.setLore(Arrays.asList(
                        "§7Click to open a menu of online players, ",
                        "§7and add them by clicking their head.         "
                ));
                it.setItemMeta(m);
                inv.setItem(slot, it);
            }
        }
    }

    /**
     * Closing any GuiHolder menu drops the viewer's request slot map, so an old mapping is never
     * applied to a later menu. Reopening INVITES builds a new map.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onGuiClose(InventoryCloseEvent e) {
        InventoryHolder holder = e.getInventory().getHolder();
        if (!(holder instanceof GuiHolder)) return;
        if (e.getPlayer() instanceof Player p) inviteFriendSlots.remove(p.getUniqueId());
    }

    /**
     * For a top-inventory click in INVITES on a slot holding an injected request, clears the
     * clicked item.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreClick(InventoryClickEvent e) {
        InventoryHolder holder = e.getInventory().getHolder();
        if (!(holder instanceof GuiHolder gh)) return;
        if (!(e.getWhoClicked() instanceof Player p)) return;

        int slot = e.getSlot();

        // getSlot counts from the clicked inventory, so without the top-inventory check a click on
        // slot 10 of the player's own inventory would match a request slot.
        if (gh.getType() == GuiType.INVITES && e.getClickedInventory() != null && e.getClickedInventory().equals(e.getView().getTopInventory())) {
            Map<Integer, UUID> slots = inviteFriendSlots.get(p.getUniqueId());
            if (slots != null && slots.containsKey(slot)) {
                e.setCurrentItem(null);
            }
        }
    }




    /**
     * Routes clicks for both PatchHolder menus and certain GuiHolder menu types.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onGuiClick(InventoryClickEvent e) {
        Inventory inv = e.getInventory();
        InventoryHolder holder = inv.getHolder();
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Every click while a PatchHolder menu is open is cancelled, including clicks in the
        // player's own inventory, so no item can be moved in or out.
        if (holder instanceof PatchHolder) e.setCancelled(true);
        // From here on only clicks in the top inventory are handled.
        if (e.getClickedInventory() == null || !e.getClickedInventory().equals(e.getView().getTopInventory())) return;

        int slot = e.getSlot();
        ClickType click = e.getClick();
        ItemStack current = e.getCurrentItem();

        if (holder instanceof PatchHolder ph) {
            handlePatchMenuClick(p, ph, slot, click, current);
            return;
        }

        if (holder instanceof GuiHolder gh) {

            // --- SELECT SOURCE: left group opens friends, right group opens online players ---
            if (gh.getType() == GuiType.SELECT_SOURCE) {
                // Friends (10-12)
                if (slot >= 10 && slot <= 12) {
                    // Each group of three slots opens the matching invite list at page 0.
                    e.setCancelled(true);
                    openInviteFriendsFromSelectSource(p, 0);
                    return;
                }
                // Online (14-16)
                if (slot >= 14 && slot <= 16) {
                    e.setCancelled(true);
                    openInviteOnlineFromSelectSource(p, 0);
                    return;
                }
            }

            // CREATE MODE: route 10/12 and 14/16 into private/public actions
            if (gh.getType() == GuiType.CREATE_MODE) {
                // Slots 10/12 and 14/16 are forwarded to GuiService as clicks on 11 and 15, with
                // the items there, so the neighbouring slots behave like the private and public
                // buttons.
                if (slot == 10 || slot == 12) {
                    e.setCancelled(true);
                    guiService.handleClick(p, gh, 11, click, inv.getItem(11));
                    return;
                }
                if (slot == 14 || slot == 16) {
                    e.setCancelled(true);
                    guiService.handleClick(p, gh, 15, click, inv.getItem(15));
                    return;
                }
            }

            // ADD FRIEND: clicking the Add Friend button opens the patched add-friend chooser
            if (gh.getType() == GuiType.FRIENDS && (slot == 48 || slot == 49 || slot == 50)) {
                // All three slots open the add-friend list at page 0.
                e.setCancelled(true);
                openAddFriendMenu(p, gh.getPage(), 0);
                return;
            }

                // Only slots in the viewer's injected map are handled; other INVITES clicks go on
                // to the checks below.
                if (gh.getType() == GuiType.INVITES) {
                Map<Integer, UUID> slots = inviteFriendSlots.get(p.getUniqueId());
                if (slots != null) {
                    UUID sender = slots.get(slot);
                    if (sender != null) {
                        e.setCancelled(true);

                        // A right click removes the request whatever the result. A left click adds
                        // the friendship in both directions only when remove returns true, so a
                        // request that is already gone adds nothing.
                        if (click.isRightClick()) {
                            requests.remove(p.getUniqueId(), sender);
                            p.sendMessage(color("&cFriend request declined."));
                        } else if (click.isLeftClick()) {
                            boolean ok = requests.remove(p.getUniqueId(), sender);
                            if (ok) {
                                friendService.addFriend(p.getUniqueId(), sender);
                                friendService.addFriend(sender, p.getUniqueId());

                                p.sendMessage(color("&aFriend request accepted."));

                                Player senderP = Bukkit.getPlayer(sender);
                                if (senderP != null && senderP.isOnline()) {
                                    senderP.sendMessage(color("&a" + p.getName() + " accepted your friend request."));
                                }
                            }
                        }

                        // Reopened next tick; the new open event reinjects whatever requests
                        // remain.
                        Bukkit.getScheduler().runTask(plugin, () -> guiService.openInvites(p));
                        return;
                    }
                }
            }

            // Both paths return; no other GuiHolder type gets handling here.
            if (gh.getType() != GuiType.ONLINE) return;
            return;
        }

    }

    //MyParty v2 + invite submenus
    private void handlePatchMenuClick(Player p, PatchHolder ph, int slot, ClickType click, ItemStack current) {
        // The Back item is matched by model data before anything else, for every patch menu, and
        // each menu returns one level up. Select-source lists go to the plugin's SELECT_SOURCE
        // menu, which onGuiOpen then redirects.
        if (isBackButton(current)) {
            switch (ph.getMenu()) {
                case MY_PARTY_V2 -> { guiService.openMain(p); return; }
                case MY_PARTY_INVITE_FROM -> { openMyPartyV2(p); return; }
                case MY_PARTY_INVITE_ONLINE, MY_PARTY_INVITE_FRIENDS -> { openMyPartyInviteFrom(p); return; }
                case INVITE_ONLINE_FROM_SELECT_SOURCE,
                     INVITE_FRIENDS_FROM_SELECT_SOURCE -> { guiService.openSelectSource(p); return; }
                case FRIENDS_ADD_FRIEND -> { guiService.openFriends(p, 0); return; }
                default -> { }
            }
        }
        // Head clicks in My Party: clicks on self, on an unknown head, with no party or on a
        // non-member do nothing here and fall through to the slot switch below.
        if (ph.getMenu() == PatchMenu.MY_PARTY_V2 && current != null && current.getType() == Material.PLAYER_HEAD) {
            UUID clicked = getHeadOwner(current);
            UUID selfId = p.getUniqueId();

            if (clicked == null || clicked.equals(selfId)) {

            } else {
                var optParty = partyService.getPartyOf(selfId);
                if (optParty.isEmpty()) {

                } else {
                    Party party = optParty.get();
                    if (!party.getMembers().contains(clicked)) {

                    } else if (click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT) {
                        // The locator is fetched by reflection on each right click; the tracked
                        // target is read back after toggling to say whether tracking is now on.
                        LocatorService locator = reflectField(plugin, "locatorService", LocatorService.class);
                        locator.toggleTracking(p, clicked);

                        var cur = locator.getTrackedTarget(selfId);
                        if (cur.isPresent()) {
                            p.sendMessage(color("&aTracking: &f" + nameOf(cur.get())));
                        } else {
                            p.sendMessage(color("&7Tracking disabled."));
                        }
                        return;

                    } else if (click == ClickType.LEFT || click == ClickType.SHIFT_LEFT) {
                        // Only the current leader can promote. After setLeader the message goes to
                        // every online member of the party.
                        if (!party.getLeader().equals(selfId)) {
                            p.sendMessage(color("&cOnly the leader can promote members."));
                        } else {
                            party.setLeader(clicked);
                            String msg = color("&6[Party] &e" + nameOf(clicked) + " &7is now the leader.");
                            for (UUID memberId : party.getMembers()) {
                                Player a = Bukkit.getPlayer(memberId);
                                if (a != null && a.isOnline()) a.sendMessage(msg);
                            }
                        }
                        return;
                    }
                }
            }
        }
        // The two select-source list menus share handlers with the My Party lists; what differs is
        // the menu kept in the holder, which later sets where paging and Back lead.
        switch (ph.getMenu()) {
            case MY_PARTY_V2 -> handleMyPartyV2Click(p, ph, slot, current);
            case MY_PARTY_INVITE_FROM -> handleMyPartyInviteFromClick(p, ph, slot, current);
            case MY_PARTY_INVITE_ONLINE -> handleInviteOnlineClick(p, ph, slot, current);
            case MY_PARTY_INVITE_FRIENDS -> handleInviteFriendsClick(p, ph, slot, current);
            case INVITE_ONLINE_FROM_SELECT_SOURCE -> handleInviteOnlineClick(p, ph, slot, current);
            case INVITE_FRIENDS_FROM_SELECT_SOURCE -> handleInviteFriendsClick(p, ph, slot, current);
            case FRIENDS_ADD_FRIEND -> handleAddFriendClick(p, ph, slot, current);
        }
    }

    /**
     * Paging comes first: pageStep returns -1 or 1 and the new page is clamped at 0, so page 0
     * with Previous stays 0. Clicks on the clicker's own head or on anything that is not a head
     * are ignored. A null friend set counts as no friends.
     */
    private void handleAddFriendClick(Player clicker, PatchHolder ph, int slot, ItemStack current) {
        int step = pageStep(current);
        if (step != 0) { openAddFriendMenu(clicker, 0, Math.max(0, ph.getPage() + step)); return; }

        UUID targetId = getHeadOwner(current);
        if (targetId == null) return;

        UUID senderId = clicker.getUniqueId();
        if (senderId.equals(targetId)) return;

        Set<UUID> already = friendService.getFriends(senderId);
        if (already != null && already.contains(targetId)) {
            clicker.sendMessage(color("&eYou are already friends with &f" + nameOf(targetId) + "&e."));
            return;
        }

        // The request is stored first; an online target then gets a chat line and a
        // FriendRequestChat message, and an offline one finds it in Invites later.
        requests.send(senderId, targetId);
        clicker.sendMessage(color("&aFriend request sent to &f" + nameOf(targetId) + "&a."));

        Player target = Bukkit.getPlayer(targetId);
        if (target != null && target.isOnline()) {
            target.sendMessage(color("&e" + clicker.getName() + " &asent you a friend request. Open &fInvites &ato accept/decline."));
            FriendRequestChat.sendRequest(target, clicker.getName());
        }
    }

    /**
     * Slot 1 is cleared in the layout but still opens vote kick, and 53 is cleared but still
     * leaves.
     */
    private void handleMyPartyV2Click(Player p, PatchHolder ph, int slot, ItemStack current) {
        // v2 mapping: 0/1 = vote kick, 48-50 = invite, 52/53 = leave
        if (slot == 0 || slot == 1) { guiService.openVoteKick(p); return; }
        if (slot >= 48 && slot <= 50) { openMyPartyInviteFrom(p); return; }

        if (slot == 53 || slot == 52) {
            if (partyService.getPartyOf(p.getUniqueId()).isEmpty()) {
                p.sendMessage(color("&cYou're not in a party.")); guiService.openMain(p); return;
            }
            partyService.leaveParty(p.getUniqueId(), true);
            p.sendMessage(color("&cYou left the party."));
            guiService.openMain(p);
            return;
        }
    }

    /**
     * The icons sit at 11 and 15; the neighbouring slots count as the same button.
     */
    private void handleMyPartyInviteFromClick(Player p, PatchHolder ph, int slot, ItemStack current) {
        if (slot >= 10 && slot <= 12) { openMyPartyInviteFriends(p, 0); return; }
        if (slot >= 14 && slot <= 16) { openMyPartyInviteOnline(p, 0); return; }
    }

    /**
     * Also used by the friends lists, whose heads are already limited to online friends. Checks
     * run in order: paging, a head that is not the clicker, the clicker's party, the target not
     * already a member, the target online. The confirmation is sent only when sendInvite returns
     * true.
     */
    private void handleInviteOnlineClick(Player p, PatchHolder ph, int slot, ItemStack current) {
        if (current == null || current.getType() == Material.AIR) return;
        int step = pageStep(current);
        if (step != 0) { openInvitePage(p, ph.getMenu(), Math.max(0, ph.getPage() + step)); return; }
        UUID targetId = getHeadOwner(current);
        if (targetId == null || targetId.equals(p.getUniqueId())) return;

        var opar = partyService.getPartyOf(p.getUniqueId());
        if (opar.isEmpty()) { p.sendMessage(color("&cYou're not in a party.")); return; }
        if (opar.get().isMember(targetId)) { p.sendMessage(color("&eThat player is already in your party.")); return; }

        Player target = Bukkit.getPlayer(targetId);
        if (target == null || !target.isOnline()) { p.sendMessage(color("&cThat player is not online.")); return; }

        if (inviteService.sendInvite(p, target)) p.sendMessage(color("&aParty invite sent to &f" + target.getName() + "&a."));
    }

    private void handleInviteFriendsClick(Player p, PatchHolder ph, int slot, ItemStack current) {
        handleInviteOnlineClick(p, ph, slot, current);
    }

    /** -1 for a Previous button (1004), 1 for Next (1005), 0 for any other item. */
    private static int pageStep(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return 0;
        ItemMeta im = item.getItemMeta();
        if (im == null || !im.hasCustomModelData()) return 0;
        return switch (im.getCustomModelData()) { case 1004 -> -1; case 1005 -> 1; default -> 0; };
    }

    /**
     * Reopens the same list menu at the given page; other menus are left as they are.
     */
    private void openInvitePage(Player p, PatchMenu menu, int page) {
        switch (menu) {
            case MY_PARTY_INVITE_ONLINE -> openMyPartyInviteOnline(p, page);
            case MY_PARTY_INVITE_FRIENDS -> openMyPartyInviteFriends(p, page);
            case INVITE_ONLINE_FROM_SELECT_SOURCE -> openInviteOnlineFromSelectSource(p, page);
            case INVITE_FRIENDS_FROM_SELECT_SOURCE -> openInviteFriendsFromSelectSource(p, page);
            default -> { }
        }
    }

    //Menu openers

    private void openInviteOnlineFromSelectSource(Player p, int page) {
        // The PatchHolder carries menu and page so a later click knows which list and page it came
        // from.
        Inventory inv = Bukkit.createInventory(new PatchHolder(PatchMenu.INVITE_ONLINE_FROM_SELECT_SOURCE, page), 54, "Invite From: Online");
        fillBackground(inv);
        renderOnlinePlayers(inv, p, page, false);
        // Back sits at 49, between the Previous (45) and Next (53) buttons of the renderer.
        placeBack(inv, 49);
        p.openInventory(inv);
    }

    private void openInviteFriendsFromSelectSource(Player p, int page) {
        Inventory inv = Bukkit.createInventory(new PatchHolder(PatchMenu.INVITE_FRIENDS_FROM_SELECT_SOURCE, page), 54, "Invite From: Friends");
        fillBackground(inv);
        renderOnlinePlayers(inv, p, page, true);
        placeBack(inv, 49);
        p.openInventory(inv);
    }


    /**
     * Builds the My Party menu: the party type icon at 7, member count at 4, leader head at 6,
     * vote kick at 0, invite at 49, leave at 52, back at 45, and member heads in the grid.
     */
    private void openMyPartyV2(Player viewer) {
        Inventory inv = Bukkit.createInventory(new PatchHolder(PatchMenu.MY_PARTY_V2, 0), 54, "My Party");
        fillBackground(inv);

        // Clearing after the background fill leaves these cells empty unless a later step fills
        // them.
        clearSlots(inv, new int[]{
                10,11,12, 13,14,15,16,
                19,20,21,22,23,24,25,
                28,29,30,31,32,33,34,
                37,38,39,40,41,42,43,
                48,49,50, 1, 53
        });

        // Slot 8 is left empty.
        inv.setItem(8, null);

        // Slot 7: party type (public / private)
        Optional<Party> opar = partyService.getPartyOf(viewer.getUniqueId());
        // Icon and label follow party.isOpen(): open shows PUBLIC, otherwise PRIVATE.
        if (opar.isPresent()) {
            Party party = opar.get();
            boolean isPublic = party.isOpen();
            int icon = isPublic ? 13013 : 13014;
            String label = isPublic ? "§aPUBLIC" : "§cPRIVATE";
            inv.setItem(7, ItemUtil.icon(icon, label, new String[]{"§7Party type"}));
        }

        if (opar.isPresent()) {
            Party party = opar.get();
            inv.setItem(4, ItemUtil.icon(1011, "§aParty Members", new String[]{"§7Members: §f" + party.getMembers().size()}));

            UUID leader = party.getLeader();
            // Lore starting with "§eLeader" makes headItem append the promote and track hints.
            inv.setItem(6, headItem(leader, "§eLeader", "§7" + nameOf(leader)));
        } else {
            inv.setItem(4, ItemUtil.icon(1011, "§cNo Party", new String[]{"§7You are not in a party"}));
        }

        inv.setItem(0,  ItemUtil.icon(13011, "§cVOTE KICK", new String[]{"§7Vote to kick a member"}));
        inv.setItem(52, ItemUtil.icon(13012, "§cLEAVE",     new String[]{"§7Leave your party"}));
        inv.setItem(49, ItemUtil.icon(13008, "§bInvite",    new String[]{"§7Invite players to your party"}));

        placeBack(inv, 45);

        if (opar.isPresent()) {
            var party = opar.get();
            List<UUID> members = new ArrayList<>(party.getMembers());
            // Members are sorted case-insensitively by nameOf, which falls back to the UUID string
            // for unknown names.
            members.sort(Comparator.comparing(GuiPatchListener::nameOf, String.CASE_INSENSITIVE_ORDER));
            // The grid has 21 cells (three rows of seven); members past the 21st are not shown.
            int[] memberSlots = memberGridSlots();
            int idx = 0;
            for (UUID id : members) {
                if (idx >= memberSlots.length) break;
                inv.setItem(memberSlots[idx++], headItem(id, "§f" + nameOf(id), "§7Member"));
            }
        }

        viewer.openInventory(inv);
    }

    private void openMyPartyInviteFrom(Player viewer) {
        Inventory inv = Bukkit.createInventory(new PatchHolder(PatchMenu.MY_PARTY_INVITE_FROM, 0), 54, "My Party: Invite");
        fillBackground(inv);

        inv.setItem(11, ItemUtil.icon(13005, "§aFriends", new String[]{"§7Invite online friends"}));
        inv.setItem(15, ItemUtil.icon(13006, "§bOnline",  new String[]{"§7Invite online players"}));

        placeBack(inv, 45);
        viewer.openInventory(inv);
    }

    private void openMyPartyInviteOnline(Player viewer, int page) {
        Inventory inv = Bukkit.createInventory(new PatchHolder(PatchMenu.MY_PARTY_INVITE_ONLINE, page), 54, "My Party: Invite Online");
        fillBackground(inv);
        renderOnlinePlayers(inv, viewer, page, false);
        placeBack(inv, 49);
        viewer.openInventory(inv);
    }

    private void openMyPartyInviteFriends(Player viewer, int page) {
        Inventory inv = Bukkit.createInventory(new PatchHolder(PatchMenu.MY_PARTY_INVITE_FRIENDS, page), 54, "My Party: Invite Friends");
        fillBackground(inv);
        renderOnlinePlayers(inv, viewer, page, true);
        placeBack(inv, 49);
        viewer.openInventory(inv);
    }

    /**
     * Only the icons change; clicks are still routed through onGuiClick to slots 11 and 15.
     */
    private void patchCreatePartyMenu(Inventory inv) {
        inv.setItem(11, ItemUtil.icon(CMD_CREATE_PRIVATE_W3, "§cPrivate Party", new String[]{"§7Invite-only party"}));
        inv.setItem(15, ItemUtil.icon(CMD_CREATE_PUBLIC_W3,  "§aPublic Party",  new String[]{"§7Anyone can join"}));
    }

    private void patchPublicPartiesMenu(Inventory inv) {

    }

    //Add friend submenu
    private void openAddFriendMenu(Player viewer, int listPage, int page) {
        Inventory inv = Bukkit.createInventory(new PatchHolder(PatchMenu.FRIENDS_ADD_FRIEND, page), 54, "Friends: Add Friend");
        fillBackground(inv);

        // List online players who aren't friends yet
        renderOnlinePlayersForFriendRequests(inv, viewer, page);

        // Back goes to Friends page 0
        placeBack(inv, 45);

        viewer.openInventory(inv);
    }

    //shared renderer
    private void renderOnlinePlayersForFriendRequests(Inventory inv, Player viewer, int page) {
        UUID self = viewer.getUniqueId();

        Set<UUID> friendSet = friendService.getFriends(self);
        Set<UUID> friends = friendSet != null ? friendSet : Collections.emptySet();

        ArrayList<Player> list = new ArrayList<>(Bukkit.getOnlinePlayers());
        list.removeIf(op -> op.getUniqueId().equals(self));
        list.removeIf(op -> friends.contains(op.getUniqueId()));
        list.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));

        int perPage = 45;
        int start = Math.max(0, page) * perPage;
        int end = Math.min(list.size(), start + perPage);

        // The first 45 cells are cleared over the background so unused list cells are empty.
        for (int i = 0; i < perPage; i++) inv.setItem(i, null);

        int idx = 0;
        for (int i = start; i < end; i++) {
            Player op = list.get(i);
            inv.setItem(idx++, headItem(op.getUniqueId(), "&f" + op.getName(), "&aClick: send friend request"));
        }

        if (start > 0) inv.setItem(45, ItemUtil.icon(1004, "§7Previous"));
        if (end < list.size()) inv.setItem(53, ItemUtil.icon(1005, "§7Next"));
    }

    /**
     * Fills every slot with tile 2001; later steps overwrite the cells they use.
     */
    private void fillBackground(Inventory inv) {
        ItemStack bg = ItemUtil.bgTile(2001);
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, bg);
    }

    /**
     * Slots outside the inventory are skipped rather than passed to setItem.
     */
    private void clearSlots(Inventory inv, int[] slots) {
        for (int s : slots) if (s >= 0 && s < inv.getSize()) inv.setItem(s, null);
    }

    private void placeBack(Inventory inv, int slot) {
        inv.setItem(slot, ItemUtil.icon(1006, "§7Back"));
    }

    /**
     * Matches any item with model data 1006, whatever its material.
     */
    private boolean isBackButton(ItemStack it) {
        if (it == null || it.getType() == Material.AIR) return false;
        ItemMeta im = it.getItemMeta();
        return im != null && im.hasCustomModelData() && im.getCustomModelData() == 1006;
    }

    private int[] memberGridSlots() {
        return new int[]{19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};
    }

    /**
     * With onlyFriends, only the viewer's online friends are listed; otherwise all online players.
     * The viewer and members of the viewer's party are removed either way, and paging works as in
     * renderOnlinePlayersForFriendRequests.
     */
    private void renderOnlinePlayers(Inventory inv, Player viewer, int page, boolean onlyFriends) {
        Optional<Party> opar = partyService.getPartyOf(viewer.getUniqueId());
        Set<UUID> partyMembers = new HashSet<>();
        if (opar.isPresent()) partyMembers.addAll(opar.get().getMembers());

        ArrayList<Player> list = new ArrayList<>();
        if (onlyFriends) {
            Set<UUID> friends = friendService.getFriends(viewer.getUniqueId());
            for (UUID f : friends) {
                Player op = Bukkit.getPlayer(f);
                if (op != null && op.isOnline()) list.add(op);
            }
        } else {
            list.addAll(Bukkit.getOnlinePlayers());
        }

        list.removeIf(op -> op.getUniqueId().equals(viewer.getUniqueId()));
        list.removeIf(op -> partyMembers.contains(op.getUniqueId()));
        list.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));

        int perPage = 45;
        int start = Math.max(0, page) * perPage;
        int end = Math.min(list.size(), start + perPage);

        for (int i = 0; i < perPage; i++) inv.setItem(i, null);

        int idx = 0;
        for (int i = start; i < end; i++) {
            Player op = list.get(i);
            inv.setItem(idx++, headItem(op.getUniqueId(), "&f" + op.getName(), "&7Click to invite"));
        }

        if (start > 0) inv.setItem(45, ItemUtil.icon(1004, "§7Previous"));
        if (end < list.size()) inv.setItem(53, ItemUtil.icon(1005, "§7Next"));
    }

    /**
     * The name and lore lines go through color, so both & and § codes work. A first lore line
     * equal to "§7Member" or "§eLeader" after translation adds two lines about promote and track.
     * With no lore lines the lore is left unset.
     */
    private ItemStack headItem(UUID id, String name, String... loreLines) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta m = (SkullMeta) it.getItemMeta();
        m.setOwningPlayer(Bukkit.getOfflinePlayer(id));
        m.setDisplayName(color(name));

        if (loreLines != null && loreLines.length > 0) {
            ArrayList<String> lore = new ArrayList<>();
            for (String s : loreLines) lore.add(color(s));

            // If this looks like a party member head, add management hint lines.
            if (!lore.isEmpty()) {
                String first = lore.get(0);
                if (first.equals("§7Member") || first.equals("§eLeader")) {
                    lore.add(color("&8• &7Left-click: &ePromote (leader)"));
                    lore.add(color("&8• &7Right-click: &aTrack / untrack"));
                }
            }
            m.setLore(lore);
        }

        it.setItemMeta(m);
        return it;
    }

    /**
     * Returns null for a null item, a non-skull item, or a skull with no owner.
     */
    private static UUID getHeadOwner(ItemStack it) {
        if (it == null) return null;
        ItemMeta im = it.getItemMeta();
        if (!(im instanceof SkullMeta sm)) return null;
        OfflinePlayer op = sm.getOwningPlayer();
        return op != null ? op.getUniqueId() : null;
    }

    /**
     * Tries the online player, then the offline player's known name, and finally the UUID string,
     * so it never returns null.
     */
    private static String nameOf(UUID id) {
        Player online = Bukkit.getPlayer(id);
        if (online != null) return online.getName();
        OfflinePlayer off = Bukkit.getOfflinePlayer(id);
        return off.getName() != null ? off.getName() : id.toString();
    }

    private static String stripColor(String s) {
        return ChatColor.stripColor(s);
    }

    /**
     * Translates & colour codes to the § form that Bukkit displays.
     */
    private static String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    // internal: inject requests into Invites UI
    private void injectFriendRequests(Player viewer, Inventory inv) {
        Set<UUID> incoming = requests.getIncoming(viewer.getUniqueId());
        if (incoming == null || incoming.isEmpty()) return;

        Map<Integer, UUID> slotMap = new HashMap<>();
        int[] candidateSlots = new int[]{10, 11, 12, 13, 14, 15, 16};

        int idx = 0;
        for (UUID sender : incoming) {
            if (idx >= candidateSlots.length) break;
            int slot = candidateSlots[idx++];
            inv.setItem(slot, headItem(sender, "&eFriend request", "&7From: &f" + nameOf(sender), "&aLeft click: accept", "&cRight click: decline"));
            slotMap.put(slot, sender);
        }
        inviteFriendSlots.put(viewer.getUniqueId(), slotMap);
    }

}
