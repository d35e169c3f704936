/*
 * Connects GPS navigation events to BetonQuest in two ways: actions and condition tests go through
 * the BetonQuest API, while objectives, tags and condition commands run as console commands built
 * from configurable templates. Each public entry point first checks isEnabled, which needs both
 * the config flag and a loaded, enabled BetonQuest plugin. The four on* hooks build a placeholder
 * context (hook, source, reason, target, mode, payload), fire an optional custom event, then run
 * the configured lists of extra events, objectives, tags and conditions for that hook, in that
 * order. API failures are logged and not thrown.
 */
package sk.dalsalio.gps.integration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.betonquest.betonquest.BetonQuest;
import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.identifier.ActionIdentifier;
import org.betonquest.betonquest.api.identifier.ConditionIdentifier;
import org.betonquest.betonquest.api.service.action.ActionManager;
import org.betonquest.betonquest.api.service.condition.ConditionManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.gps.DalsalioGpsPlugin;

public final class BetonQuestBridge {

    private final DalsalioGpsPlugin plugin;
    private final boolean configuredEnabled;
    /**
     * Condition strings that have already failed once, so each bad condition is logged a single
     * time; entries are never removed for the life of this bridge.
     */
    private final Set<String> invalidConditions = new HashSet<>();

    public BetonQuestBridge(DalsalioGpsPlugin plugin) {
        this.plugin = plugin;
        // Read once and stored in a final field, so a later change to betonquest.enabled takes
        // effect only when a new bridge is built.
        this.configuredEnabled = plugin.config().getBoolean("betonquest.enabled", true);
    }

    public boolean isEnabled() {
        if (!this.configuredEnabled) return false;
        // Looked up on every call rather than cached, so BetonQuest being disabled or enabled
        // later is noticed at once.
        Plugin betonQuest = Bukkit.getPluginManager().getPlugin("BetonQuest");
        return betonQuest != null && betonQuest.isEnabled();
    }

    public void fire(Player player, String action) {
        fire(player, action, Map.of());
    }

    public void fire(Player player, String action, Map<String, String> context) {
        if (!isEnabled()) return;
        try {
            // Placeholders are filled before parsing, with values inserted as-is; for example
            // "give_{target}" with target "mine" becomes "give_mine".
            ApiCalls.fire(player, applyContext(action, context));
        } catch (Exception exception) {
            // The warning names the action before substitution and is repeated on every failing
            // call.
            this.plugin.getLogger().warning("Invalid configured GPS BetonQuest action: " + action + " (" + exception.getMessage() + ")");
        }
    }

    public boolean test(Player player, String condition) {
        if (!isEnabled()) return false;
        try {
            return ApiCalls.test(player, condition);
        } catch (Exception | LinkageError exception) {
            // Set.add returns false for a repeat, so the warning appears once per distinct
            // condition string.
            if (this.invalidConditions.add(condition)) {
                this.plugin.getLogger().warning("Invalid GPS BetonQuest condition: " + condition
                        + " (" + exception.getMessage() + ")");
            }
            return false;
        }
    }

    public void objective(Player player, String instruction) {
        objective(player, instruction, Map.of());
    }

    public void objective(Player player, String instruction, Map<String, String> context) {
        if (!isEnabled()) return;
        dispatch("betonquest.command_templates.objective", player, instruction, context);
    }

    public void tag(Player player, String tag) {
        tag(player, tag, Map.of());
    }

    public void tag(Player player, String tag, Map<String, String> context) {
        if (!isEnabled()) return;
        dispatch("betonquest.command_templates.tag", player, tag, context);
    }

    public void condition(Player player, String condition) {
        condition(player, condition, Map.of());
    }

    public void condition(Player player, String condition, Map<String, String> context) {
        if (!isEnabled()) return;
        dispatch("betonquest.command_templates.condition", player, condition, context);
    }

    public void onStart(Player player, String source, String targetId) {
        Map<String, String> context = hookContext("start", source, null, targetId, null);
        // With the default name, source "command" and target "mine" the payload is
        // "gps_start:command:mine"; a null source is concatenated as "null" here, while the
        // context map holds "" for it.
        String payload = this.plugin.config().getString("betonquest.hooks.start_event", "gps_start") + ":" + source + ":" + targetId;
        // Each call gets its own copy of the context, so the two steps cannot affect each other's
        // map.
        fireHook(player, "start", contextWithPayload(context, payload));
        runConfiguredHookValues(player, "start", contextWithPayload(context, payload));
    }

    public void onStop(Player player, String reason, String targetId) {
        Map<String, String> context = hookContext("stop", null, reason, targetId, null);
        String payload = this.plugin.config().getString("betonquest.hooks.stop_event", "gps_stop") + ":" + reason + ":" + targetId;
        fireHook(player, "stop", contextWithPayload(context, payload));
        runConfiguredHookValues(player, "stop", contextWithPayload(context, payload));
    }

    public void onReach(Player player, String targetId) {
        Map<String, String> context = hookContext("reach", null, null, targetId, null);
        String payload = this.plugin.config().getString("betonquest.hooks.reach_event", "gps_reach") + ":" + targetId;
        fireHook(player, "reach", contextWithPayload(context, payload));
        runConfiguredHookValues(player, "reach", contextWithPayload(context, payload));
    }

    public void onModeChange(Player player, String modeName) {
        Map<String, String> context = hookContext("mode_change", null, null, null, modeName);
        String payload = this.plugin.config().getString("betonquest.hooks.mode_change_event", "gps_mode_change") + ":" + modeName;
        fireHook(player, "mode_change", contextWithPayload(context, payload));
        runConfiguredHookValues(player, "mode_change", contextWithPayload(context, payload));
    }

    private void fireHook(Player player, String key, Map<String, String> context) {
        // Same key as the payload name, but with an empty default, so an unset key fires nothing.
        String template = this.plugin.config().getString("betonquest.hooks." + key + "_event", "").trim();
        // The four built-in names only serve as payload prefixes and are never run as actions; for
        // example "gps_start" is skipped, while "quest.notify_{target}" is fired with its
        // placeholders filled.
        if (!template.isEmpty() && !Set.of("gps_start", "gps_stop", "gps_reach", "gps_mode_change").contains(template)) {
            fire(player, template, context);
        }
    }

    private void runConfiguredHookValues(Player player, String hookName, Map<String, String> context) {
        for (String template : getConfigValues("betonquest.extra_event_hooks." + hookName)) {
            String event = applyContext(template, context);
            // Entries that become blank after substitution are skipped.
            if (event.isBlank()) continue;
            // For each extra event, {payload} is rebound to the substituted event string itself.
            fire(player, event, contextWithPayload(context, event));
        }
        for (String template : getConfigValues("betonquest.objective_hooks." + hookName)) {
            String value = applyContext(template, context);
            if (value.isBlank()) continue;
            objective(player, value, context);
        }
        for (String template : getConfigValues("betonquest.tag_hooks." + hookName)) {
            String value = applyContext(template, context);
            if (value.isBlank()) continue;
            tag(player, value, context);
        }
        for (String template : getConfigValues("betonquest.condition_hooks." + hookName)) {
            String value = applyContext(template, context);
            if (value.isBlank()) continue;
            condition(player, value, context);
        }
    }

    /**
     * Accepts either a single string or a list: "  a  " gives ["a"], a list [null, " ", "b"] gives
     * ["b"], and any other type or a missing path gives an empty list.
     */
    private List<String> getConfigValues(String path) {
        Object value = this.plugin.config().get(path);
        if (value == null) return List.of();
        if (value instanceof String single) {
            String trimmed = single.trim();
            return trimmed.isEmpty() ? List.of() : List.of(trimmed);
        }
        if (value instanceof List<?> list) {
            ArrayList<String> result = new ArrayList<>();
            for (Object entry : list) {
                if (entry == null) continue;
                String trimmed = String.valueOf(entry).trim();
                if (!trimmed.isEmpty()) result.add(trimmed);
            }
            return result;
        }
        return List.of();
    }

    /**
     * Null arguments become "", so every placeholder key is always present and substitution never
     * inserts the text "null".
     */
    private Map<String, String> hookContext(String event, String source, String reason, String target, String mode) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("hook", safe(event));
        map.put("source", safe(source));
        map.put("reason", safe(reason));
        map.put("target", safe(target));
        map.put("mode", safe(mode));
        return map;
    }

    private Map<String, String> contextWithPayload(Map<String, String> context, String payload) {
        // Copies the map so the shared hook context stays unchanged; a repeated "payload" key
        // overwrites the old value.
        LinkedHashMap<String, String> next = new LinkedHashMap<>(context);
        next.put("payload", safe(payload));
        return next;
    }

    /**
     * Takes the template from config or from the default for the path suffix, fills {player},
     * {uuid} and {value}, then each context key, turning spaces into underscores; for example the
     * default objective template with player Steve and value "reach mine" becomes "bq objective
     * Steve add reach_mine".
     */
    private void dispatch(String path, Player player, String value, Map<String, String> context) {
        String template = this.plugin.config().getString(path, defaultTemplateFor(path))
                .replace("{player}", player.getName())
                .replace("{uuid}", player.getUniqueId().toString())
                .replace("{value}", sanitize(value));
        for (Map.Entry<String, String> entry : context.entrySet()) {
            template = template.replace("{" + entry.getKey() + "}", sanitize(entry.getValue()));
        }
        // Runs as the console sender rather than as the player.
        Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), template);
    }

    /**
     * Unlike dispatch, values keep their spaces; keys are replaced in the map's iteration order,
     * which for hookContext maps is insertion order.
     */
    private String applyContext(String value, Map<String, String> context) {
        String result = value;
        for (Map.Entry<String, String> entry : context.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    private String sanitize(String value) {
        if (value == null) return "";
        return value.replace(' ', '_');
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Chosen only by the path's suffix; any other path falls back to the action command.
     */
    private String defaultTemplateFor(String path) {
        if (path.endsWith(".objective")) return "bq objective {player} add {value}";
        if (path.endsWith(".tag")) return "bq tag {player} add {value}";
        if (path.endsWith(".condition")) return "bq condition {player} {value}";
        return "bq action {player} {value}";
    }

    /**
     * The only code here that calls BetonQuest API types directly; each call looks up the API from
     * the running BetonQuest instance.
     */
    private static final class ApiCalls {
        static boolean test(Player player, String condition) throws Exception {
            BetonQuestApi api = BetonQuest.getInstance().getBetonQuestApi();
            // Parsed with no package context, then tested against the player's profile.
            ConditionIdentifier identifier = api.identifiers().getFactory(ConditionIdentifier.class).parseIdentifier(null, condition);
            return api.conditions().manager().test(api.profiles().getProfile(player), identifier);
        }

        static void fire(Player player, String action) throws Exception {
            BetonQuestApi api = BetonQuest.getInstance().getBetonQuestApi();
            ActionIdentifier identifier = api.identifiers().getFactory(ActionIdentifier.class).parseIdentifier(null, action);
            api.actions().manager().run(api.profiles().getProfile(player), identifier);
        }
    }
}
