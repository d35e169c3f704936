/*
 * Keeps one chat prompt per player and turns that player's next chat line into a navigation target
 * or hands it to a callback. There are two maps: pending holds built-in target prompts, and
 * pendingCustom holds prompts supplied by a caller along with a consumer. Each request removes the
 * player's entry from the other map, so at most one prompt is ever waiting. The listener calls
 * hasPending on the asynchronous chat thread, then handleChat runs on the main thread and removes
 * the entry. A reply of "cancel" reopens the target GUI; any other reply goes to a handler that
 * checks permissions and toggles, resolves the text through IntegrationManager or Bukkit, and
 * calls NavigationManager.startNavigation.
 */
package sk.dalsalio.gps.input;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import sk.dalsalio.gps.DalsalioGpsPlugin;
import sk.dalsalio.gps.integration.IntegrationManager;
import sk.dalsalio.gps.nav.NavigationManager;
import sk.dalsalio.gps.nav.RouteDescriptor;
import sk.dalsalio.gps.nav.target.PlayerTarget;
import sk.dalsalio.gps.nav.target.StaticLocationTarget;
import sk.dalsalio.gps.nav.target.TargetLocator;
import sk.dalsalio.gps.util.Color;
import sk.dalsalio.hud.access.HudAccess;

public final class ChatInputService {

    private final DalsalioGpsPlugin plugin;
    private final NavigationManager navigationManager;
    private final IntegrationManager integrationManager;

    /**
     * Concurrent maps are used because hasPending reads them from the asynchronous chat event,
     * while handleChat removes entries in a main-thread task.
     */
    private final Map<UUID, TargetInputType> pending = new ConcurrentHashMap<>();
    private final Map<UUID, PendingCustomInput> pendingCustom = new ConcurrentHashMap<>();

    public ChatInputService(DalsalioGpsPlugin plugin,
                            NavigationManager navigationManager,
                            IntegrationManager integrationManager) {
        this.plugin = plugin;
        this.navigationManager = navigationManager;
        this.integrationManager = integrationManager;
    }

    /**
     * Returns quietly if the base use check fails. Otherwise the per-type permission is checked,
     * any custom prompt is replaced, the configured prompt text is sent (with a built-in default
     * when the key is missing), and clickable examples follow.
     */
    public void request(Player player, TargetInputType type) {
        if (!HudAccess.check(player, "dalsalio.gps.use")) {
            return;
        }

        String requiredPermission = permissionFor(type);
        // For LOCATION this is the coordinates permission. handleLocation checks no permission
        // itself, so this is where location input is gated.
        if (requiredPermission != null && !HudAccess.has(player, requiredPermission)) {
            plugin.msg().send(player, "&cYou do not have permission: &f" + requiredPermission);
            return;
        }

        // handleChat looks at custom prompts first, so a leftover custom entry would capture the
        // next message instead of this prompt.
        pendingCustom.remove(player.getUniqueId());
        pending.put(player.getUniqueId(), type);
        // This switch expression has no default and covers every TargetInputType constant, so
        // adding a constant without a case here fails to compile.
        String promptKey = switch (type) {
            case PLAYER -> "prompts.player";
            case MOB -> "prompts.mob";
            case LOCATION -> "prompts.location";
            case NPC -> "prompts.npc";
            case BLOCK -> "prompts.block";
        };
        plugin.msg().send(player, plugin.config().getString(promptKey, "&eType input in chat. Type cancel."));
        sendQuickSuggestions(player, type);
    }

    /**
     * Registers a one-shot prompt whose answer is passed to consumer on the main thread. No
     * permission check is made. suggestions may be null, and sendCustomSuggestions then sends
     * nothing.
     */
    public void requestCustom(Player player, String prompt, List<String> suggestions, Consumer<String> consumer) {
        pending.remove(player.getUniqueId());
        pendingCustom.put(player.getUniqueId(), new PendingCustomInput(prompt, suggestions, consumer));
        plugin.msg().send(player, prompt);
        sendCustomSuggestions(player, suggestions);
    }

    /**
     * True if either kind of prompt is waiting for the player.
     */
    public boolean hasPending(UUID uuid) {
        return pending.containsKey(uuid) || pendingCustom.containsKey(uuid);
    }

    /**
     * The prompt is removed before anything else runs, so each chat line answers exactly one
     * prompt. A failed lookup does not prompt again; the player has to request once more. Example:
     * after request(p, MOB), typing "Cancel" matches without regard to case, removes the MOB
     * entry, sends the cancel message and reopens the target GUI.
     */
    public void handleChat(Player player, String message) {
        PendingCustomInput pendingCustomInput = pendingCustom.remove(player.getUniqueId());
        if (pendingCustomInput != null) {
            // Cancelling a custom prompt also reopens the target GUI, and the consumer is never
            // called, so the caller hears nothing about the cancel.
            if (message.equalsIgnoreCase("cancel")) {
                plugin.msg().send(player, "&cNavigation input cancelled.");
                plugin.gui().openTarget(player);
                return;
            }

            pendingCustomInput.consumer().accept(message);
            return;
        }

        TargetInputType type = pending.remove(player.getUniqueId());
        // Null when nothing is left, for example when two chat lines arrive before the first
        // queued task runs. The first task takes the entry, and the second line, already hidden
        // from chat, is dropped.
        if (type == null) {
            return;
        }

        if (message.equalsIgnoreCase("cancel")) {
            plugin.msg().send(player, "&cNavigation input cancelled.");
            plugin.gui().openTarget(player);
            return;
        }

        switch (type) {
            case PLAYER -> handlePlayer(player, message);
            case MOB -> handleMob(player, message);
            case LOCATION -> handleLocation(player, message);
            case NPC -> handleNpc(player, message);
            case BLOCK -> handleBlock(player, message);
        }
    }

    private void handlePlayer(Player player, String input) {
        // The track permission is checked again when the answer arrives, so a permission lost
        // after the prompt opened still blocks navigation.
        if (!HudAccess.has(player, "dalsalio.gps.track.player")) {
            plugin.msg().send(player, "&cYou do not have permission: &fdalsalio.gps.track.player");
            return;
        }
        if (!integrationManager.isPlayerTargetsEnabled()) {
            plugin.msg().send(player, "&cPlayer targets are disabled.");
            return;
        }

        // Matches the full name of an online player, ignoring case. Partial names and offline
        // players do not resolve.
        Player target = Bukkit.getPlayerExact(input);
        if (target == null) {
            plugin.msg().send(player, "&cPlayer not found: &f" + input);
            return;
        }

        // The target stores the target's UUID and name, and the route descriptor is keyed by the
        // UUID string. The travel mode is the player's current one, or the default.
        navigationManager.startNavigation(
            player,
            new PlayerTarget(target.getUniqueId(), target.getName()),
            navigationManager.getCurrentOrDefaultMode(player),
            "chat-player",
            RouteDescriptor.player(target.getUniqueId().toString())
        );
    }

    private void handleMob(Player player, String input) {
        if (!HudAccess.has(player, "dalsalio.gps.track.mob")) {
            plugin.msg().send(player, "&cYou do not have permission: &fdalsalio.gps.track.mob");
            return;
        }
        // IntegrationManager does the matching. The raw input text, not the resolved target,
        // becomes the route descriptor.
        Optional<TargetLocator> target = integrationManager.resolveMobInput(input);
        if (target.isEmpty()) {
            plugin.msg().send(player, "&cCould not resolve mob input: &f" + input);
            return;
        }

        navigationManager.startNavigation(player, target.get(), navigationManager.getCurrentOrDefaultMode(player), "chat-mob", RouteDescriptor.mob(input));
    }

    private void handleNpc(Player player, String input) {
        if (!HudAccess.has(player, "dalsalio.gps.track.npc")) {
            plugin.msg().send(player, "&cYou do not have permission: &fdalsalio.gps.track.npc");
            return;
        }
        Optional<TargetLocator> target = integrationManager.resolveNpcInput(input);
        if (target.isEmpty()) {
            plugin.msg().send(player, "&cCould not resolve NPC input: &f" + input);
            return;
        }
        navigationManager.startNavigation(player, target.get(), navigationManager.getCurrentOrDefaultMode(player), "chat-npc", RouteDescriptor.npc(input));
    }

    /**
     * Tries named locations such as warps first, then raw coordinates. Example: "100 64 -20"
     * splits into three tokens, uses the player's own world and becomes target "Location 100 64
     * -20". "100 64 -20 world_nether" uses that world only if it is loaded.
     */
    private void handleLocation(Player player, String input) {
        if (!integrationManager.isLocationTargetsEnabled()) {
            plugin.msg().send(player, "&cLocation targets are disabled.");
            return;
        }

        Optional<TargetLocator> namedLocation = integrationManager.resolveLocationInput(player, input);
        if (namedLocation.isPresent()) {
            // The locator is resolved once here to reject a null result and to build the route
            // descriptor. Navigation itself tracks the locator.
            Location location = namedLocation.get().resolve(player);
            if (location == null) {
                plugin.msg().send(player, "&cCould not resolve location input: &f" + input);
                return;
            }

            navigationManager.startNavigation(player, namedLocation.get(), navigationManager.getCurrentOrDefaultMode(player), "chat-loc", RouteDescriptor.location(location));
            return;
        }

        // Fall back to raw coordinates: X Y Z [world]
        String[] parts = input.trim().split("\\s+");
        // Tokens after the fourth are ignored.
        if (parts.length < 3) {
            plugin.msg().send(player, "&cInvalid location format. Use: X Y Z [world], warp:spawn, cmi:spawn, wg:region, town:MyTown, or dh:spawn_info.");
            return;
        }

        try {
            // Any token that is not a number throws NumberFormatException and is reported as
            // invalid coordinates by the catch below.
            double x = Double.parseDouble(parts[0]);
            double y = Double.parseDouble(parts[1]);
            double z = Double.parseDouble(parts[2]);
            // Bukkit.getWorld only finds loaded worlds, so an unloaded or misspelled name is
            // rejected here.
            String worldName = parts.length >= 4 ? parts[3] : player.getWorld().getName();
            if (Bukkit.getWorld(worldName) == null) {
                plugin.msg().send(player, "&cUnknown world: &f" + worldName);
                return;
            }

            Location location = new Location(Bukkit.getWorld(worldName), x, y, z);
            // The display name uses floored block coordinates: 10.7 64 -3.2 gives "Location 10 64
            // -4", while the target keeps the exact doubles.
            StaticLocationTarget target = new StaticLocationTarget("Location " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ(), location);
            navigationManager.startNavigation(player, target, navigationManager.getCurrentOrDefaultMode(player), "chat-loc", RouteDescriptor.location(location));
        } catch (NumberFormatException e) {
            plugin.msg().send(player, "&cInvalid coordinates.");
        }
    }

    private void handleBlock(Player player, String input) {
        if (!HudAccess.has(player, "dalsalio.gps.track.block")) {
            plugin.msg().send(player, "&cYou do not have permission: &fdalsalio.gps.track.block");
            return;
        }
        // An empty result and a locator that currently resolves to null get different messages.
        // The resolved location seeds the route descriptor.
        Optional<TargetLocator> target = integrationManager.resolveBlockInput(player, input);
        if (target.isEmpty()) {
            plugin.msg().send(player, "&cThat block was not found near the player: &f" + input);
            return;
        }
        Location location = target.get().resolve(player);
        if (location == null) {
            plugin.msg().send(player, "&cBlock target is unavailable right now.");
            return;
        }
        navigationManager.startNavigation(player, target.get(), navigationManager.getCurrentOrDefaultMode(player), "chat-block", RouteDescriptor.location(location));
    }

    /**
     * Sends clickable examples that fill in the chat box without sending, then a cancel entry.
     * This is on by default when the config key is missing.
     */
    private void sendQuickSuggestions(Player player, TargetInputType type) {
        if (!plugin.config().getBoolean("chat_suggestions.enabled", true)) {
            return;
        }

        List<String> suggestions;
        if (type == TargetInputType.PLAYER) {
            // Lists online player names other than the asker, up to max_player_suggestions
            // (default 6). If the asker is alone, the configured fallback list is used.
            suggestions = Bukkit.getOnlinePlayers().stream()
                    .map(OfflinePlayer::getName)
                    .filter(name -> !name.equalsIgnoreCase(player.getName()))
                    .limit(plugin.config().getInt("chat_suggestions.max_player_suggestions", 6))
                    .toList();
            if (suggestions.isEmpty()) {
                suggestions = plugin.config().getStringList("chat_suggestions.player_fallback");
            }
        } else {
            String path = switch (type) {
                case MOB -> "chat_suggestions.mob";
                case LOCATION -> "chat_suggestions.location";
                case NPC -> "chat_suggestions.npc";
                case BLOCK -> "chat_suggestions.block";
                // Only PLAYER reaches the default, and it is handled above. Without the default
                // the switch expression would not cover every constant.
                default -> "chat_suggestions.player_fallback";
            };
            suggestions = plugin.config().getStringList(path);
        }

        // With an empty list nothing is sent, not even the cancel entry.
        if (suggestions.isEmpty()) {
            return;
        }

        player.sendMessage(Color.component("&6[GPS] &eQuick input examples: "));
        for (String suggestion : suggestions) {
            player.sendMessage(Color.component(" &7- ")
                    .append(Color.component("&b" + suggestion)
                            .clickEvent(ClickEvent.suggestCommand(suggestion))
                            .hoverEvent(HoverEvent.showText(Component.text("Click to insert into chat")))));
        }

        // The clickable cancel entry appears only for built-in prompts; sendCustomSuggestions
        // leaves it out.
        player.sendMessage(Color.component(" &7- ")
                .append(Color.component("&c cancel")
                        .clickEvent(ClickEvent.suggestCommand("cancel"))
                        .hoverEvent(HoverEvent.showText(Component.text("Cancel pending GPS input")))));
    }

    /**
     * Same clickable format as sendQuickSuggestions, but the entries come from the caller and no
     * config toggle applies.
     */
    private void sendCustomSuggestions(Player player, List<String> suggestions) {
        if (suggestions == null || suggestions.isEmpty()) {
            return;
        }

        player.sendMessage(Color.component("&6[GPS] &eQuick input examples: "));
        for (String suggestion : suggestions) {
            player.sendMessage(Color.component(" &7- ")
                    .append(Color.component("&b" + suggestion)
                            .clickEvent(ClickEvent.suggestCommand(suggestion))
                            .hoverEvent(HoverEvent.showText(Component.text("Click to insert into chat")))));
        }
    }

    /**
     * Gives the permission checked before a built-in prompt opens. The track handlers check it
     * again when the answer arrives.
     */
    private String permissionFor(TargetInputType type) {
        return switch (type) {
            case PLAYER -> "dalsalio.gps.track.player";
            case MOB -> "dalsalio.gps.track.mob";
            case NPC -> "dalsalio.gps.track.npc";
            case BLOCK -> "dalsalio.gps.track.block";
            case LOCATION -> "dalsalio.gps.coordinates";
        };
    }

    /**
     * Holds a waiting custom prompt. handleChat reads only the consumer.
     */
    private record PendingCustomInput(String prompt, List<String> suggestions, Consumer<String> consumer) {
    }
}
