// Stand-in for BetonQuest (its /betonquest command and player listeners), written from DalsalioHUD's calls.
package org.betonquest.betonquest.kernel;

import java.util.Arrays;
import java.util.Locale;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.identifier.ActionIdentifier;
import org.betonquest.betonquest.api.identifier.ConditionIdentifier;
import org.betonquest.betonquest.api.identifier.ConversationIdentifier;
import org.betonquest.betonquest.api.identifier.JournalEntryIdentifier;
import org.betonquest.betonquest.api.identifier.ObjectiveIdentifier;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.conversation.Conversation;
import org.betonquest.betonquest.conversation.SimpleConvIO;
import org.betonquest.betonquest.feature.journal.Pointer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.PluginDisableEvent;

/**
 * {@code bq action|condition <player> <package>id}, {@code bq objective|tag|journal <player> [add|delete|complete <id>]},
 * {@code bq conversation <player> <package>conv}, {@code bq reload};
 * player data loads at join and is saved at quit; chat numbers answer the "simple" IO; movement-blocking
 * conversations hold the player, others end beyond 15 blocks from their centre.
 */
public final class BetonQuestCommand implements Listener {
    private final QuestCore core;

    public BetonQuestCommand(QuestCore core) {
        this.core = core;
    }

    public void register() {
        BetonQuest plugin = core.plugin();
        // This stub sets only an executor, so /betonquest offers no tab completion here, unlike
        // BetonQuest's own command.
        plugin.getCommand("betonquest").setExecutor((sender, command, label, args) -> command(sender, args));
        Bukkit.getPluginManager().registerEvents(this, plugin);
        Bukkit.getOnlinePlayers().forEach(player -> core.data(core.getProfile(player)));
    }

    private boolean command(CommandSender sender, String[] args) {
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            core.reload();
            sender.sendMessage("BetonQuest reloaded " + core.getPackages().size() + " package(s)");
            return true;
        }
        if (args.length < 2) return false;
        String sub = args[0].toLowerCase(Locale.ROOT);
        Player player = Bukkit.getPlayerExact(args[1]);
        if (player == null) {
            sender.sendMessage("Player " + args[1] + " is not online");
            return true;
        }
        OnlineProfile profile = core.getProfile(player);
        String operation = args.length > 2 ? args[2].toLowerCase(Locale.ROOT) : "list";
        String target = args.length > 3 ? args[3] : args.length > 2 ? args[2] : null;
        try {
            switch (sub) {
                case "action", "event" -> sender.sendMessage((core.run(profile, id(ActionIdentifier.class, target))
                        ? "Ran action " : "Did not run action ") + target + " for " + player.getName());
                case "condition" -> sender.sendMessage("Condition " + target + " for " + player.getName() + ": "
                        + core.test(profile, id(ConditionIdentifier.class, target)));
                case "conversation", "conv" -> {
                    core.conversations().start(profile, id(ConversationIdentifier.class, target), player.getLocation(), null);
                    sender.sendMessage("Started conversation " + target + " for " + player.getName());
                }
                case "objective", "objectives", "o" -> objective(sender, profile, operation, args);
                case "tag", "tags", "t" -> {
                    switch (operation) {
                        case "list" -> sender.sendMessage("Tags of " + player.getName() + ": " + core.data(profile).getTags());
                        case "add" -> core.addTag(profile, need(args));
                        default -> core.removeTag(profile, need(args));
                    }
                    if (!operation.equals("list")) sender.sendMessage("Tags of " + player.getName() + ": " + core.data(profile).getTags());
                }
                case "journal", "j" -> {
                    if (operation.equals("add")) core.addJournal(profile, id(JournalEntryIdentifier.class, need(args)));
                    else if (!operation.equals("list")) core.removeJournal(profile, id(JournalEntryIdentifier.class, need(args)), true);
                    sender.sendMessage("Journal of " + player.getName() + ": "
                            + core.data(profile).getEntries().stream().map(Pointer::pointer).map(Object::toString).toList());
                }
                default -> {
                    return false;
                }
            }
        } catch (QuestException e) {
            sender.sendMessage("Error: " + e.getMessage());
        }
        return true;
    }

    private void objective(CommandSender sender, OnlineProfile profile, String operation, String[] args) throws QuestException {
        switch (operation) {
            case "list" -> { }
            case "add", "start" -> core.startObjective(profile, id(ObjectiveIdentifier.class, need(args)));
            case "complete" -> {
                if (!core.completeObjective(profile, id(ObjectiveIdentifier.class, need(args)), true)) {
                    sender.sendMessage(profile + " does not have objective " + args[3]);
                }
            }
            default -> core.completeObjective(profile, id(ObjectiveIdentifier.class, need(args)), false);
        }
        sender.sendMessage("Objectives of " + profile + ": " + core.getForProfile(profile).stream()
                .map(objective -> objective.getObjectiveID().getFull()).toList());
    }

    private static String need(String[] args) throws QuestException {
        if (args.length < 4) throw new QuestException("Missing the id in '" + String.join(" ", args) + "'");
        return args[3];
    }

    private <T extends org.betonquest.betonquest.api.identifier.Identifier> T id(Class<T> type, String input)
            throws QuestException {
        return core.getFactory(type).parseIdentifier(null, input);
    }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        core.data(core.getProfile(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        OnlineProfile profile = core.getProfile(event.getPlayer());
        core.conversations().cancel(profile);
        core.unload(profile);
    }

    @EventHandler
    public void disable(PluginDisableEvent event) {
        if (event.getPlugin() != core.plugin()) core.plugin().disable(event.getPlugin());
    }

    @EventHandler(ignoreCancelled = true)
    public void chat(AsyncChatEvent event) {
        Conversation conversation = core.conversations().getConversation(core.getProfile(event.getPlayer()));
        String text = PlainTextComponentSerializer.plainText().serialize(event.message()).strip();
        if (conversation == null || !(conversation.getIO() instanceof SimpleConvIO) || !text.matches("\\d{1,2}")) return;
        event.setCancelled(true);
        Bukkit.getScheduler().runTask(core.plugin(), () -> conversation.passPlayerAnswer(Integer.parseInt(text)));
    }

    @EventHandler(ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        Conversation conversation = core.conversations().getConversation(core.getProfile(event.getPlayer()));
        if (conversation == null || event instanceof PlayerTeleportEvent || !event.hasChangedPosition()) return;
        Location center = conversation.getCenter();
        if (conversation.isMovementBlock()) {
            Location back = event.getFrom().clone();
            back.setYaw(event.getTo().getYaw());
            back.setPitch(event.getTo().getPitch());
            event.setTo(back);
        } else if (center != null && center.getWorld() == event.getTo().getWorld()
                && center.distanceSquared(event.getTo()) > 15 * 15) {
            conversation.endConversation();
            event.getPlayer().sendMessage("You walked away from the conversation");
        }
    }
}
