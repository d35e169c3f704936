/*
 * Builds chest-inventory menus for party creation, public parties, the player's own party,
 * vote-kicks, friends, online players, invites and a plugin hub, and turns clicks in them into
 * calls on the party, invite, friend and locator services. Each menu is created with a GuiHolder
 * carrying its menu type and page, and handleClick later reads that holder to route a click to the
 * matching handler. Two per-viewer maps, written when the public-party list or the hub is built
 * and read when those menus are clicked, link a slot to a party id or a command, so a menu must be
 * opened before its clicks can resolve. Most handlers reopen a menu or close the inventory after
 * acting, so the view is rebuilt from current service state.
 */
package sk.dalsalio.partyhud.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.module.PartyConfig;
import sk.dalsalio.partyhud.effects.PartyFX;
import sk.dalsalio.partyhud.friends.FriendRemoveChat;
import sk.dalsalio.partyhud.friends.FriendService;
import sk.dalsalio.partyhud.invite.InviteService;
import sk.dalsalio.partyhud.invite.PartyInvite;
import sk.dalsalio.partyhud.locator.LocatorService;
import sk.dalsalio.partyhud.party.Party;
import sk.dalsalio.partyhud.party.PartyService;
import sk.dalsalio.partyhud.util.ItemUtil;
import sk.dalsalio.partyhud.util.VoteKickMessenger;

/**
 * Lightweight custom GUI that uses inventories.
 */
public class GuiService {

  /**
   * Used only to read the party config when a player joins a public party.
   */
  private final Plugin plugin;
  private final PartyService partyService;
  private final InviteService inviteService;
  private final FriendService friendService;
  private final LocatorService locatorService;
  /**
   * Plays feedback effects after actions such as party creation, joining, voting, promotion and
   * tracking toggles.
   */
  private final PartyFX fx;

  // Track open-party slot->partyId mappings so clicks can find the party
  private final Map<UUID, Map<Integer, UUID>> openPartySlotMap = new ConcurrentHashMap<>();

  // Track optional hub command entries per viewer (slot -> command)
  private final Map<UUID, Map<Integer, String>> hubSlotCommands = new ConcurrentHashMap<>();

  /**
   * Only stores the collaborators; nothing is opened or registered here, and both per-viewer maps
   * start empty.
   */
  public GuiService(Plugin plugin, PartyService partyService, InviteService inviteService,
                    FriendService friendService, LocatorService locatorService, PartyFX fx) {
    this.plugin = plugin;
    this.partyService = partyService;
    this.inviteService = inviteService;
    this.friendService = friendService;
    this.locatorService = locatorService;
    this.fx = fx;
  }

  /* --------------------- Menus --------------------- */

  public void openMain(Player p) {
    // Every slot is tiled first and selected slots are then emptied, leaving gaps around the
    // icons. 36 slots give four rows, numbered 0 to 35.
    Inventory inv = Bukkit.createInventory(new GuiHolder(GuiType.MAIN, 0), 9*4, "Party");
    ItemStack bg = ItemUtil.bgTile(2001);
    for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, bg);
    // Top row (Row 1). Clear slots to leave them empty.
    clearSlot(inv, 0);
    clearSlot(inv, 1);
    clearSlot(inv, 2);
    clearSlot(inv, 6);
    clearSlot(inv, 8);
    // Mid row (Row 2)
    clearSlot(inv, 9);
    clearSlot(inv, 11);
    clearSlot(inv, 15);
    clearSlot(inv, 17);
    // Row 3
    clearSlot(inv, 18);
    clearSlot(inv, 20);
    clearSlot(inv, 24);
    clearSlot(inv, 26);
    // Bottom row (Row 4)
    clearSlot(inv, 27);
    clearSlot(inv, 29);
    // The create icon shows only for players outside a party, and the My Party icon at 25 only for
    // members, so exactly one of the two appears.
    if (!partyService.isInParty(p.getUniqueId())) {
      inv.setItem(10, ItemUtil.icon(13001, ""));
    }
    // Slots 7, 16 and 28 always show. handleMain maps each icon to a column of three slots, so
    // slots 6 to 8 all open public parties, for example.
    inv.setItem(7, ItemUtil.icon(13002, ""));
    inv.setItem(16, ItemUtil.icon(13004, ""));
    inv.setItem(28, ItemUtil.icon(13005, ""));
    if (partyService.isInParty(p.getUniqueId())) {
      inv.setItem(25, ItemUtil.icon(13003, ""));
    }
    // Hub nav at bottom-center
    inv.setItem(31, ItemUtil.icon(13007, ""));
    openMenu(p, GuiType.MAIN, 0, inv);
  }

  public void openHub(Player p) {
    // Delegates to the hub, which itself falls back to the party main menu when no plugin command
    // is found.
    openHubRoot(p);
  }

  public void openCreateMode(Player p) {
    // Slots 11 and 15 must match the cases in handleCreateMode.
    Inventory inv = Bukkit.createInventory(new GuiHolder(GuiType.CREATE_MODE, 0), 9*3, "Create Party");
    ItemStack bg = ItemUtil.bgTile(2001);
    for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, bg);
    inv.setItem(11, ItemUtil.item(Material.RED_WOOL, "§cPrivate Party", "§7Invite-only party"));
    inv.setItem(15, ItemUtil.item(Material.LIME_WOOL, "§aPublic Party", "§7Anyone can join from GUI"));
    openMenu(p, GuiType.CREATE_MODE, 0, inv);
  }

  public void openSelectSource(Player p) {
    Inventory inv = Bukkit.createInventory(new GuiHolder(GuiType.SELECT_SOURCE, 0), 9*3, "Invite From");
    ItemStack bg = ItemUtil.bgTile(2001);
    for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, bg);
    // The dispatcher treats slots 10 to 12 as Friends and 14 to 16 as Online, so clicks beside
    // each icon count too.
    inv.setItem(11, ItemUtil.icon(13005, "§aFriends", "§7Invite friends"));
    inv.setItem(15, ItemUtil.icon(13006, "§bOnline", "§7Invite online players"));
    openMenu(p, GuiType.SELECT_SOURCE, 0, inv);
  }

  public void openOpenParties(Player p, int page) {
    Inventory inv = Bukkit.createInventory(new GuiHolder(GuiType.OPEN_PARTIES, page), 9*6, "Public Parties");
    ItemStack bg = ItemUtil.bgTile(2001);
    for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, bg);
    List<Party> open = new ArrayList<>();
    // Null entries and private parties are skipped, so only open parties are listed.
    for (Party pt : partyService.getParties()) if (pt != null && pt.isOpen()) open.add(pt);
    // sort by leader name for stable ordering
    open.sort(Comparator.comparing(pt -> {
      // Leaders without a known name sort by their UUID text.
      OfflinePlayer l = Bukkit.getOfflinePlayer(pt.getLeader());
      return l.getName() == null ? pt.getLeader().toString() : l.getName().toLowerCase(Locale.ROOT);
    }));
    // A page holds 45 parties in slots 0 to 44, and row six holds navigation. Negative pages clamp
    // to 0, and page 2 covers list indices 90 to 134. A page past the end makes start exceed end,
    // so the loop adds nothing.
    int start = Math.max(0, page) * 45;
    int end = Math.min(open.size(), start + 45);
    Map<Integer, UUID> slotMap = new HashMap<>();
    for (int i = start; i < end; i++) {
      Party pt = open.get(i);
      OfflinePlayer leader = Bukkit.getOfflinePlayer(pt.getLeader());
      String leaderName = leader.getName() != null ? leader.getName() : pt.getLeader().toString();
      java.util.List<String> lore = new java.util.ArrayList<>();
      lore.add("§7Leader: §f" + leaderName);
      lore.add("§7Members:");
      for (UUID m : pt.getMembers()) {
        OfflinePlayer member = Bukkit.getOfflinePlayer(m);
        String nm = member.getName() != null ? member.getName() : m.toString();
        lore.add("§8- §f" + nm);
      }
      lore.add("");
      lore.add("§aClick to join");
      // The slot is the index within the page, so a party at list index 47 on page 1 lands in slot
      // 2.
      int slot = i - start;
      inv.setItem(slot, ItemUtil.playerHead(leader, "§ePublic Party", lore.toArray(new String[0])));
      slotMap.put(slot, pt.getId());
    }
    // Replaces the viewer's previous mapping. handleOpenParties resolves clicks only through this
    // map, so it must describe the page that is on screen.
    openPartySlotMap.put(p.getUniqueId(), slotMap);
    // Prev, Back and Next sit at 45, 49 and 53. handleClick catches Back by its model data before
    // the page handler runs.
    inv.setItem(45, ItemUtil.icon(1020, "§7Prev"));
    inv.setItem(49, ItemUtil.icon(1006, "§7Back"));
    inv.setItem(53, ItemUtil.icon(1021, "§7Next"));
    openMenu(p, GuiType.OPEN_PARTIES, page, inv);
  }

  public void openMyParty(Player p) {
    Inventory inv = Bukkit.createInventory(new GuiHolder(GuiType.MY_PARTY, 0), 9*5, "My Party");
    Optional<Party> opt = partyService.getPartyOf(p.getUniqueId());
    // Non-members get a barrier notice. The background is filled after it because fillBackground
    // only fills empty slots.
    if (opt.isEmpty()) {
      inv.setItem(22, ItemUtil.item(Material.BARRIER, "§cYou are not in a party"));
      fillBackground(inv);
      openMenu(p, GuiType.MY_PARTY, 0, inv);
      return;
    }
    Party party = opt.get();
    boolean isLeader = party.getLeader().equals(p.getUniqueId());
    // Slots 10 and 28 are the only fixed slots with their own case in handleMyParty. Slots 12, 14
    // and 16 show information only.
    inv.setItem(10, ItemUtil.icon(1010, "§cLeave Party"));
    inv.setItem(12, ItemUtil.icon(1011, "§eMembers: §f" + party.size()));
    inv.setItem(14, ItemUtil.icon(1012, isLeader ? "§6You are the leader" : ("§7Leader: §f" + name(party.getLeader()))));
    inv.setItem(16, ItemUtil.icon(party.isOpen() ? 1017 : 1016, party.isOpen() ? "§aPublic Party" : "§cPrivate Party"));
    inv.setItem(28, ItemUtil.icon(1013, "§cVote to KICK", "§7Open vote menu"));
    // Members rows (20..34)
    int row = 20;
    // Read once, so each member's lore shows Track or Untrack according to the current target.
    UUID tracked = locatorService.getTrackedTarget(p.getUniqueId()).orElse(null);
    for (UUID m : party.getMembers()) {
      OfflinePlayer op = Bukkit.getOfflinePlayer(m);
      String nm = op.getName() != null ? op.getName() : m.toString();
      String role = m.equals(party.getLeader()) ? "§6Leader" : "§7Member";
      boolean isTracked = tracked != null && tracked.equals(m);
      java.util.List<String> lore = new java.util.ArrayList<>();
      lore.add(role);
      // The viewer's own head gets no action lines, and handleMyParty ignores clicks on it.
      if (!m.equals(p.getUniqueId())) {
        lore.add(isTracked ? "§aClick: Untrack" : "§bClick: Track");
        lore.add("§eMiddle-click: Vote-kick");
      } else {
        lore.add("§7This is you");
      }
      // These lines are shown only to the leader. handleMyParty checks leadership again before
      // promoting.
      if (isLeader && !m.equals(p.getUniqueId())) {
        lore.add("§eShift-Left-click: Kick");
        lore.add("§6Shift-Right-click: Make Leader");
      }
      // Heads fill consecutive slots from 20 upward and run across row breaks, for example from 26
      // to 27.
      inv.setItem(row++, ItemUtil.playerHead(op, "§f" + nm, lore.toArray(new String[0])));
      // Stops after slot 34, so at most 15 members are shown.
      if (row >= 35) break;
    }
    fillBackground(inv);
    openMenu(p, GuiType.MY_PARTY, 0, inv);
  }

  public void openVoteKick(Player p) {
    Inventory inv = Bukkit.createInventory(new GuiHolder(GuiType.VOTE_KICK, 0), 9*3, "Vote to Kick");
    Optional<Party> opt = partyService.getPartyOf(p.getUniqueId());
    if (opt.isEmpty()) {
      inv.setItem(13, ItemUtil.item(Material.BARRIER, "§cYou are not in a party"));
      inv.setItem(26, ItemUtil.icon(1006, "§7Back"));
      fillBackground(inv);
      openMenu(p, GuiType.VOTE_KICK, 0, inv);
      return;
    }
    Party pt = opt.get();
    // Heads go in slots 10 to 16, then 19 to 25, skipping the edge columns. The Back button at 26
    // lies outside both runs.
    int slot = 10;
    for (UUID m : pt.getMembers()) {
      if (m.equals(p.getUniqueId())) continue; // cannot vote-kick self
      OfflinePlayer op = Bukkit.getOfflinePlayer(m);
      String nm = op.getName() != null ? op.getName() : m.toString();
      inv.setItem(slot++, ItemUtil.playerHead(op, "§f" + nm, "§cClick: Start vote to kick"));
      // After slot 16 is filled the counter jumps to 19, and after slot 25 it reaches 26 and
      // stops, so at most 14 targets appear.
      if (slot == 17) slot = 19;
      if (slot >= 26) break;
    }
    inv.setItem(26, ItemUtil.icon(1006, "§7Back"));
    fillBackground(inv);
    openMenu(p, GuiType.VOTE_KICK, 0, inv);
  }

  public void openFriends(Player p, int page) {
    Inventory inv = Bukkit.createInventory(new GuiHolder(GuiType.FRIENDS, page), 9*6, "Friends");
    // Copied into a new list so sorting leaves the service's collection untouched.
    List<UUID> friends = new ArrayList<>(friendService.getFriends(p.getUniqueId()));
    // Sorted case-insensitively by the friend service's name for each UUID, so page contents stay
    // stable while the friend set is unchanged.
    friends.sort(Comparator.comparing(friendService::name, String.CASE_INSENSITIVE_ORDER));
    int start = page * 45, end = Math.min(friends.size(), start + 45);
    for (int i=start; i<end; i++) {
      UUID id = friends.get(i);
      OfflinePlayer op = Bukkit.getOfflinePlayer(id);
      String nm = op.getName() != null ? op.getName() : id.toString();
      java.util.List<String> lore = new java.util.ArrayList<>();
      lore.add("§aLeft-click: Invite to party");
      lore.add("§cRight-click: Remove friend");
      // Extra lines appear only when the optional stats lookup returns a value, after a spacer
      // line.
      String[] extra = friendExtraStats(op);
      if (extra != null) { lore.add(" "); for (String s : extra) lore.add(s); }
      // addItem takes the first empty slot. Nothing else has been placed yet, so heads fill slots
      // 0 upward before the controls and background go in.
      inv.addItem(ItemUtil.playerHead(op, "§f" + nm, lore.toArray(new String[0])));
    }
    inv.setItem(45, ItemUtil.icon(1020, "§7Prev"));
    // This icon only carries instructions. Friends are added by shift-clicking in the online list.
    inv.setItem(49, ItemUtil.icon(1008, "§aAdd Friend", "§7Shift-click a player in Online list", "§7or use /enohud party friend add <name>"));
    inv.setItem(53, ItemUtil.icon(1021, "§7Next"));
    // Back sits at 52 here because 49 holds the add-friend icon.
    inv.setItem(52, ItemUtil.icon(1006, "§7Back"));
    // Run last so the heads placed by addItem keep their slots.
    fillBackground(inv);
    openMenu(p, GuiType.FRIENDS, page, inv);
  }

  public void openOnline(Player p, int page) {
    Inventory inv = Bukkit.createInventory(new GuiHolder(GuiType.ONLINE, page), 9*6, "Online Players");
    // A snapshot taken when the menu opens. handleOnline re-checks that a clicked player is still
    // online.
    List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
    online.sort(Comparator.comparing(OfflinePlayer::getName, String.CASE_INSENSITIVE_ORDER));
    int start = page * 45, end = Math.min(online.size(), start + 45);
    for (int i= start; i<end; i++) {
      Player on = online.get(i);
      inv.addItem(ItemUtil.playerHead(on, "§f" + on.getName(), "§aClick: Invite to party", "§dShift-click: Add as friend"));
    }
    inv.setItem(45, ItemUtil.icon(1020, "§7Prev"));
    inv.setItem(53, ItemUtil.icon(1021, "§7Next"));
    fillBackground(inv);
    openMenu(p, GuiType.ONLINE, page, inv);
  }

  public void openInvites(Player p) {
    Inventory inv = Bukkit.createInventory(new GuiHolder(GuiType.INVITES, 0), 9*3, "Invites");
    // Shows only the single invite that the invite service returns for this player.
    var invOpt = inviteService.getInvite(p.getUniqueId());
    if (invOpt.isEmpty()) {
      inv.setItem(13, ItemUtil.item(Material.GLASS_PANE, "§7No pending invites"));
    } else {
      PartyInvite inviteObj = invOpt.get();
      OfflinePlayer leader = Bukkit.getOfflinePlayer(inviteObj.getLeader());
      // Slot 13 is the only slot handleInvites acts on.
      inv.setItem(13, ItemUtil.playerHead(leader, "§eInvite from §f" + (leader.getName()!=null?leader.getName() : inviteObj.getLeader().toString()), "§aClick: Accept", "§cRight-click: Decline"));
    }
    inv.setItem(26, ItemUtil.icon(1006, "§7Back"));
    fillBackground(inv);
    openMenu(p, GuiType.INVITES, 0, inv);
  }

  /**
   * Fills only slots that are still empty, so it must run after the real items are placed.
   */
  private void fillBackground(Inventory inv) {
    ItemStack bg = ItemUtil.bgTile(2001);
    for (int i = 0; i < inv.getSize(); i++) {
      if (inv.getItem(i) == null) inv.setItem(i, bg);
    }
  }

  /* --------------------- Clicks --------------------- */

  private void handleMain(Player p, int slot) {
    // Each icon covers a three-slot column around it: 0 to 2 and 9 to 11 create, 6 to 8 public
    // parties, 15 to 17 invites, 24 to 26 my party, and 27 to 29 friends.
    switch (slot) {
      case 0, 1, 2, 9, 10, 11 -> {
        // Membership is checked again because these slots stay clickable even when the create icon
        // is hidden.
        if (!partyService.isInParty(p.getUniqueId())) openCreateMode(p);
      }
      case 6, 7, 8 -> openOpenParties(p, 0);
      case 15, 16, 17 -> openInvites(p);
      case 24, 25, 26 -> { if (partyService.isInParty(p.getUniqueId())) openMyParty(p); }
      case 27, 28, 29 -> openFriends(p, 0);
      case 31 -> openHubRoot(p);
      default -> {}
    }
  }

  private void handleCreateMode(Player p, int slot) {
    switch (slot) {
      case 11 -> {
        // Private party -> create and open Select Source
        partyService.createParty(p, false);
        fx.partyCreated(p);
        p.sendMessage(net.kyori.adventure.text.Component.text("[Party] ", NamedTextColor.GOLD)
          .append(net.kyori.adventure.text.Component.text("Private party created.", NamedTextColor.YELLOW)));
        // Opening the invite-source menu next lets the new leader invite friends or online players
        // straight away.
        openSelectSource(p);
      }
      case 15 -> {
        // Public party -> create and open Select Source
        partyService.createParty(p, true);
        fx.partyCreated(p);
        p.sendMessage(net.kyori.adventure.text.Component.text("[Party] ", NamedTextColor.GOLD)
          .append(net.kyori.adventure.text.Component.text("Public party created.", NamedTextColor.YELLOW)));
        openSelectSource(p);
      }
      default -> {}
    }
  }

  private void handleOpenParties(Player p, int slot, int page) {
    // Prev clamps at page 0. Next has no upper bound, and a page past the end simply lists no
    // parties.
    if (slot == 45) { openOpenParties(p, Math.max(0, page-1)); return; }
    if (slot == 53) { openOpenParties(p, page+1); return; }
    // map slot to party id
    Map<Integer, UUID> slotMap = openPartySlotMap.get(p.getUniqueId());
    if (slotMap != null) {
      // Slots missing from the map, such as background tiles, give null, and the click is ignored.
      UUID partyId = slotMap.get(slot);
      if (partyId != null) {
        // check the party still exists
        Party found = null;
        // Looked up by id in the current party list because the party may have been disbanded or
        // made private since the page was built.
        for (Party pt : partyService.getParties()) if (pt.getId().equals(partyId)) { found = pt; break; }
        if (found != null && found.isOpen()) {
          // The maximum size is read from config on each join and defaults to 4 when unset.
          int maxSize = PartyConfig.get(plugin).getInt("party.max-size", 4);
          boolean ok = partyService.joinParty(found, p, maxSize);
          if (!ok) p.sendMessage(net.kyori.adventure.text.Component.text("[Party] Could not join (maybe full or already in a party).", NamedTextColor.RED));
          else {
            fx.inviteAccepted(p);
            p.sendMessage(net.kyori.adventure.text.Component.text("[Party] ", NamedTextColor.GOLD)
              .append(net.kyori.adventure.text.Component.text("Joined an open party.", NamedTextColor.YELLOW)));
            // Closes only on success. After a failed join the menu stays open.
            p.closeInventory();
          }
        } else {
          p.sendMessage(net.kyori.adventure.text.Component.text("[Party] Party is no longer open.", NamedTextColor.RED));
          // Rebuilds the same page so the stale entry disappears and the slot map is refreshed.
          openOpenParties(p, page);
        }
      }
    }
  }

  private void handleInvites(Player p, int slot, ClickType type) {
    if (slot == 13) {
      // Right and shift-right clicks decline. Any other click type, middle-click included,
      // accepts.
      if (type.isRightClick()) inviteService.declineInvite(p, null);
      else inviteService.acceptInvite(p, null);
      p.closeInventory();
    }
  }

  private void handleVoteKick(Player p, int slot, ClickType type, ItemStack clicked) {
    // The target comes from the head's owner rather than the slot, so this menu needs no slot map,
    // and any click type counts.
    if (clicked != null && clicked.getItemMeta() instanceof SkullMeta sm) {
      OfflinePlayer op = sm.getOwningPlayer();
      if (op != null) {
        UUID target = op.getUniqueId();
        // safeguards
        Optional<Party> opt = partyService.getPartyOf(p.getUniqueId());
        // Re-checked at click time because the player may have left the party after the menu
        // opened.
        if (opt.isEmpty()) { p.sendMessage(net.kyori.adventure.text.Component.text("[Party] You are not in a party.", NamedTextColor.RED)); p.closeInventory(); return; }
        Party pt = opt.get();
        PartyService.VoteKickResult vr = partyService.startVoteKick(p, target);
        // Only a recorded vote is broadcast to the party. In this method a passed or failed vote
        // is reported only to the clicker.
        if (vr instanceof PartyService.VoteKickResult.Voted) VoteKickMessenger.broadcast(pt, target);
        // Voted carries the current count and the number needed, shown for example as 1/3.
        if (vr instanceof PartyService.VoteKickResult.Voted v) {
          p.sendMessage(net.kyori.adventure.text.Component.text("[Party] ", NamedTextColor.GOLD)
            .append(net.kyori.adventure.text.Component.text("Vote-kick started: " + v.votes() + "/" + v.required(), NamedTextColor.YELLOW)));
          fx.voteCast(p);
        } else if (vr instanceof PartyService.VoteKickResult.Simple s) {
          // Any Simple code other than KICKED is shown as a generic failure.
          if (s.code().equals("KICKED")) {
            p.sendMessage(net.kyori.adventure.text.Component.text("[Party] ", NamedTextColor.GOLD)
              .append(net.kyori.adventure.text.Component.text("Vote passed. Target was kicked.", NamedTextColor.YELLOW)));
            fx.votePassed(p);
          } else {
            p.sendMessage(net.kyori.adventure.text.Component.text("[Party] Vote-kick failed.", NamedTextColor.RED));
          }
        }
        p.closeInventory();
      }
    }
  }

  private void handleFriends(Player p, int slot, ClickType type, ItemStack clicked, int page) {
    // Paging works as in the public-party list: Prev clamps at 0 and Next is unbounded.
    if (slot == 45) { openFriends(p, Math.max(0, page-1)); return; }
    if (slot == 53) { openFriends(p, page+1); return; }
    if (clicked != null && clicked.getType() == Material.PLAYER_HEAD) {
      Player target = null; OfflinePlayer op = ((SkullMeta)clicked.getItemMeta()).getOwningPlayer();
      if (op != null) {
        UUID id = op.getUniqueId();
        // Shift is checked first, so shift-right goes to the removal confirmation and a plain
        // right-click only prints a hint.
        if (type.isShiftClick()) {
          // Removal goes through a chat confirmation carrying the friend's UUID as text, so this
          // menu removes nothing directly.
          FriendRemoveChat.sendConfirm(p, friendService.name(id), id.toString());
        } else if (type.isRightClick()) {
          FriendRemoveChat.sendShiftHint(p);
        } else { // simple left-click invite
          target = Bukkit.getPlayer(id);
          // Checked at click time because the friend may have logged off after the list was built.
          if (target != null && target.isOnline()) {
            if (!partyService.isInParty(p.getUniqueId())) {
              p.sendMessage(net.kyori.adventure.text.Component.text("[Party] Create a party first.", NamedTextColor.RED));
            } else {
              inviteService.sendInvite(p, target);
            }
          } else {
            p.sendMessage(net.kyori.adventure.text.Component.text("[Party] Player is offline.", NamedTextColor.RED));
          }
        }
      }
    }
  }

  private void handleOnline(Player p, int slot, ClickType type, ItemStack clicked, int page) {
    if (slot == 45) { openOnline(p, Math.max(0, page-1)); return; }
    if (slot == 53) { openOnline(p, page+1); return; }
    if (clicked != null && clicked.getType() == Material.PLAYER_HEAD) {
      OfflinePlayer op = ((SkullMeta)clicked.getItemMeta()).getOwningPlayer();
      if (op != null) {
        UUID id = op.getUniqueId();
        Player target = Bukkit.getPlayer(id);
        // Players who left after the page was built are ignored silently, whereas the friends list
        // reports them as offline.
        if (target == null || !target.isOnline()) return;
        // Any shift-click adds a friend. Every other click, right-click included, sends an invite.
        if (type.isShiftClick()) {
          // shift-click add friend
          friendService.addFriend(p.getUniqueId(), id);
          p.sendMessage(net.kyori.adventure.text.Component.text("[Friends] ", net.kyori.adventure.text.format.NamedTextColor.LIGHT_PURPLE)
            .append(net.kyori.adventure.text.Component.text("Added friend: "+target.getName(), net.kyori.adventure.text.format.NamedTextColor.GRAY)));
        } else {
          if (!partyService.isInParty(p.getUniqueId())) {
            p.sendMessage(net.kyori.adventure.text.Component.text("[Party] Create a party first.", net.kyori.adventure.text.format.NamedTextColor.RED));
          } else {
            inviteService.sendInvite(p, target);
          }
        }
      }
    }
  }

  private void handleMyParty(Player p, int slot, ClickType type, ItemStack clicked) {
    Optional<Party> opt = partyService.getPartyOf(p.getUniqueId());
    // Clicks from a player who is no longer in a party do nothing here.
    if (opt.isEmpty()) return;
    Party party = opt.get();
    boolean isLeader = party.getLeader().equals(p.getUniqueId());

    switch (slot) {
      case 10 -> {
        partyService.leaveParty(p.getUniqueId(), false);
        fx.memberLeft(p);
        p.sendMessage(net.kyori.adventure.text.Component.text("[Party] ", NamedTextColor.GOLD)
          .append(net.kyori.adventure.text.Component.text("You left the party.", NamedTextColor.YELLOW)));
      }
      case 28 -> { openVoteKick(p); }
      default -> {
        // Member rows
        if (clicked != null && clicked.getType() == Material.PLAYER_HEAD) {
          SkullMeta sm = (SkullMeta) clicked.getItemMeta();
          OfflinePlayer op = sm.getOwningPlayer();
          if (op != null) {
            UUID target = op.getUniqueId();
            // Clicks on one's own head are ignored, matching the lore, which offers no actions
            // there.
            if (target.equals(p.getUniqueId())) return;
            // Only the leader promotes, by right-clicking. That click from a member, and every
            // non-right click, toggles tracking instead.
            if (type.isRightClick() && isLeader) {
              // Promote
              partyService.promote(p, target);
              Player online = Bukkit.getPlayer(target);
              // The new leader gets the effect only when online, while the clicking leader always
              // gets it.
              if (online != null) { fx.promoted(online); }
              fx.promoted(p);
              p.sendMessage(net.kyori.adventure.text.Component.text("[Party] ", NamedTextColor.GOLD)
                .append(net.kyori.adventure.text.Component.text("New leader: "+name(target), NamedTextColor.YELLOW)));
              // Reopened so the roles, leader line and lore reflect the change.
              openMyParty(p);
            } else {
              // Toggle tracking
              locatorService.toggleTracking(p, target);
              // The tracked state is read back after toggling instead of being assumed, so the
              // message matches what the locator service did.
              UUID trackedAfter = locatorService.getTrackedTarget(p.getUniqueId()).orElse(null);
              boolean tracked = trackedAfter != null && trackedAfter.equals(target);
              if (tracked) fx.trackingOn(p); else fx.trackingOff(p);
              p.sendMessage(net.kyori.adventure.text.Component.text("[Party] ", NamedTextColor.GOLD)
                .append(net.kyori.adventure.text.Component.text(tracked ? ("Tracking " + name(target)) : ("Stopped tracking " + name(target)), NamedTextColor.YELLOW)));
              openMyParty(p);
            }
          }
        }
      }
    }
  }

  private String name(UUID id) {
    // Falls back to the UUID text when the server has no name for the player.
    OfflinePlayer op = Bukkit.getOfflinePlayer(id);
    return op.getName() != null ? op.getName() : id.toString();
  }

  // helper to empty a slot when building the GUI layout
  private static void clearSlot(Inventory inv, int slot) {
    inv.setItem(slot, null);
  }

  /* --------------------- Click dispatcher --------------------- */

  public void handleClick(Player p, GuiHolder holder, int slot, ClickType type, ItemStack clicked) {
    GuiType gt = holder.getType();
    int page = holder.getPage();
    // the Back icon (model 1006) returns to the parent menu
    if (clicked != null) {
      // Back is recognised by its custom model data, not by slot, so it works wherever a menu
      // places it (26, 49 or 52).
      ItemMeta cm = clicked.getItemMeta();
      if (cm != null && cm.hasCustomModelData()) {
        if (cm.getCustomModelData() == 1006) {
          // If vote-kick back pressed, return to My Party explicitly.
          if (gt == GuiType.VOTE_KICK) {
            openMyParty(p);
          } else {
            // All other menus go back to the party main menu.
            openMain(p);
          }
          return;
        }
      }
    }
    // Hub root: click to run the slot's command; slots 49 and 26 close the GUI
    if (gt == GuiType.HUB) {
      // Slots 49 and 26 both close the hub and return before any command lookup.
      if (slot == 49 || slot == 26) { p.closeInventory(); return; }
      // Uses the mapping stored by openHubRoot for this viewer. Without a matching command, the
      // click falls through to the type dispatch below.
      Map<Integer, String> slots = hubSlotCommands.get(p.getUniqueId());
      if (slots != null) {
        String cmd = slots.get(slot);
        if (cmd != null && !cmd.isBlank()) {
          // A leading slash is dropped because performCommand expects the command without it, so
          // "/party" runs as "party".
          p.performCommand(cmd.startsWith("/") ? cmd.substring(1) : cmd);
          return;
        }
      }
    }
    if (gt == GuiType.MAIN) handleMain(p, slot);
    else if (gt == GuiType.CREATE_MODE) handleCreateMode(p, slot);
    else if (gt == GuiType.SELECT_SOURCE) {
      // Each icon's column of three slots triggers it, matching the icons at 11 and 15.
      if (slot >= 10 && slot <= 12) openFriends(p, 0);
      else if (slot >= 14 && slot <= 16) openOnline(p, 0);
    }
    else if (gt == GuiType.OPEN_PARTIES) handleOpenParties(p, slot, page);
    else if (gt == GuiType.MY_PARTY) handleMyParty(p, slot, type, clicked);
    else if (gt == GuiType.FRIENDS) handleFriends(p, slot, type, clicked, page);
    else if (gt == GuiType.ONLINE) handleOnline(p, slot, type, clicked, page);
    else if (gt == GuiType.INVITES) handleInvites(p, slot, type);
    else if (gt == GuiType.VOTE_KICK) handleVoteKick(p, slot, type, clicked);
  }

  private void openMenu(Player p, GuiType type, int page, Inventory inv) {
    // The menu type and page already travel in the GuiHolder the inventory was created with.
    p.openInventory(inv);
  }

  public void openHubRoot(Player p) {
    // Collected on every opening, so a plugin that is enabled or disabled changes the hub the next
    // time it opens.
    Map<String, String> active = collectActiveDalsalioCommands();
    // With no command to show, the hub falls back to the party main menu.
    if (active.isEmpty()) { openMainRoot(p); return; }
    Inventory inv = Bukkit.createInventory(new GuiHolder(GuiType.HUB, 0), 9 * 6, "Main Menu");
    ItemStack bg = ItemUtil.bgTile(2001);
    for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, bg);

    // 21 interior slots across rows two to four. Plugins beyond the 21st are left out.
    int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
    int idx = 0;
    Map<Integer, String> mapping = new HashMap<>();
    for (Map.Entry<String, String> e : active.entrySet()) {
      if (idx >= slots.length) break;
      String pluginName = e.getKey();
      String cmd = e.getValue();
      int slot = slots[idx++];
      // The shared name prefix is stripped for the label. A name equal to the bare prefix would
      // leave a blank label, so the full name is kept in that case.
      String short_ = pluginName.startsWith("Dalsalio") ? pluginName.substring("Dalsalio".length()) : pluginName;
      if (short_.isBlank()) short_ = pluginName;
      inv.setItem(slot, ItemUtil.item(hubMaterialForPlugin(pluginName), "§e" + short_,
          "§7Click to open " + short_ + " menu", "§8/" + cmd));
      mapping.put(slot, cmd);
    }

    // Bottom close button
    inv.setItem(49, ItemUtil.item(Material.BARRIER, "§cClose"));

    // Replaces any earlier mapping for this viewer. handleClick reads it to run the command.
    hubSlotCommands.put(p.getUniqueId(), mapping);
    openMenu(p, GuiType.HUB, 0, inv);
  }

  public void openMainRoot(Player p) {
  // Builds the same layout as openMain, including the hub icon at 31, and is also clicked through
  // handleMain.
  Inventory inv = Bukkit.createInventory(new GuiHolder(GuiType.MAIN, 0), 9*4, "Party");
    ItemStack bg = ItemUtil.bgTile(2001);
    for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, bg);
    // Leave these slots empty
  clearSlot(inv, 0);
  clearSlot(inv, 1);
  clearSlot(inv, 2);
    clearSlot(inv, 6);
    clearSlot(inv, 8);
    clearSlot(inv, 9);
    clearSlot(inv, 11);
    clearSlot(inv, 15);
    clearSlot(inv, 17);
    clearSlot(inv, 18);
    clearSlot(inv, 20);
    clearSlot(inv, 24);
    clearSlot(inv, 26);
    clearSlot(inv, 27);
    clearSlot(inv, 29);

    // create party icon only if not in party
    if (!partyService.isInParty(p.getUniqueId())) {
      inv.setItem(10, ItemUtil.icon(13001, ""));
    }
    inv.setItem(7, ItemUtil.icon(13002, ""));
    inv.setItem(16, ItemUtil.icon(13004, ""));
    inv.setItem(28, ItemUtil.icon(13005, ""));
    if (partyService.isInParty(p.getUniqueId())) {
      inv.setItem(25, ItemUtil.icon(13003, ""));
    }
    inv.setItem(31, ItemUtil.icon(13007, ""));

    openMenu(p, GuiType.MAIN, 0, inv);
  }

  private org.bukkit.plugin.Plugin spellsPlugin() {
    // Resolved by name at call time and returned only when enabled.
    org.bukkit.plugin.Plugin pl = Bukkit.getPluginManager().getPlugin("DalsalioSpells");
    return (pl != null && pl.isEnabled()) ? pl : null;
  }

  private Map<String, String> collectActiveDalsalioCommands() {
    // Insertion order keeps the plugin manager's order, which then decides hub slot order.
    Map<String, String> out = new LinkedHashMap<>();
    for (org.bukkit.plugin.Plugin pl : Bukkit.getPluginManager().getPlugins()) {
      // Keeps only enabled plugins with the shared name prefix, minus two names excluded below,
      // and only those with a non-blank resolved command.
      if (pl == null || !pl.isEnabled()) continue;
      String pluginName = pl.getName();
      if (pluginName == null) continue;
      if (!pluginName.startsWith("Dalsalio")) continue;
      if ("DalsalioHUD".equalsIgnoreCase(pluginName)) continue;
      if ("DalsalioEvents".equalsIgnoreCase(pluginName)) continue;
      String cmd = resolveMainCommand(pl);
      if (cmd == null || cmd.isBlank()) continue;
      out.put(pluginName, cmd);
    }
    return out;
  }

  private String resolveMainCommand(org.bukkit.plugin.Plugin pl) {
    String name = pl.getName();
    if (name == null) return null;
    // Known plugin names map to fixed commands, compared ignoring case.
    if ("DalsalioParty".equalsIgnoreCase(name)) return "party";
    if ("DalsalioSpells".equalsIgnoreCase(name)) return "spells";
    if ("DalsalioMinimap".equalsIgnoreCase(name)) return "enomap";
    if ("DalsalioDungeons".equalsIgnoreCase(name)) return "dungeons";
    if ("DalsalioEvents".equalsIgnoreCase(name)) return "events";
    if ("DalsalioArena".equalsIgnoreCase(name)) return "arena";
    if ("DalsalioGPS".equalsIgnoreCase(name)) return "gps";

    // Otherwise the alphabetically first command not named menu is used, so commands menu and
    // stats give stats. If no other command exists, the first name is returned.
    Map<String, Map<String, Object>> cmds = pl.getDescription().getCommands();
    // A plugin that declares no commands gets no hub entry.
    if (cmds == null || cmds.isEmpty()) return null;
    List<String> names = new ArrayList<>(cmds.keySet());
    Collections.sort(names);
    for (String c : names) {
      if ("menu".equalsIgnoreCase(c)) continue;
      return c;
    }
    return names.get(0);
  }

  private Material hubMaterialForPlugin(String pluginName) {
    // Names are lower-cased before matching. Null or unmatched names get a book.
    if (pluginName == null) return Material.BOOK;
    switch (pluginName.toLowerCase(Locale.ROOT)) {
      case "enorialsparty" -> { return Material.PLAYER_HEAD; }
      case "enorialsspells" -> { return Material.ENCHANTED_BOOK; }
      case "enorialsminimap" -> { return Material.FILLED_MAP; }
      case "enorialsevents" -> { return Material.CLOCK; }
      case "enorialsdungeons" -> { return Material.IRON_SWORD; }
      case "enorialsarena" -> { return Material.DIAMOND_SWORD; }
      case "enorialsgps" -> { return Material.COMPASS; }
      default -> { return Material.BOOK; }
    }
  }

  private String[] friendExtraStats(OfflinePlayer op) {
    // Any failure, from a missing method to a wrong return type, yields null, and the friends list
    // then shows no extra lines.
    try {
      var pl = spellsPlugin();
      if (pl == null) return null;
      org.bukkit.entity.Player online = op != null ? org.bukkit.Bukkit.getPlayer(op.getUniqueId()) : null;
      // Stats are read only for online friends because the methods take a Player.
      if (online == null || !online.isOnline()) return null;
      // reflect to keep optional dependency
      var mLevel = pl.getClass().getMethod("getPlayerLevel", org.bukkit.entity.Player.class);
      var mSpell = pl.getClass().getMethod("getAverageSpellLevel", org.bukkit.entity.Player.class);
      var mClass = pl.getClass().getMethod("getPlayerClassName", org.bukkit.entity.Player.class);
      // Results are read as Number, so any numeric return type works and is truncated to an int.
      int playerLevel = ((Number) mLevel.invoke(pl, online)).intValue();
      int spellLevel = ((Number) mSpell.invoke(pl, online)).intValue();
      String clazz = String.valueOf(mClass.invoke(pl, online));
      return new String[] { "§7Class: §f" + clazz, "§7Player Lv: §f" + playerLevel, "§7Spell Lv: §f" + spellLevel };
    } catch (Throwable ignored) { return null; }
  }
}
