// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            // Names and aliases with a colon are dropped silently here, where Bukkit logs an error
            // for each; description and permission-message entries are not read.
            if (entry.getKey().contains(":")) {
                continue;
            }
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> values = entry.getValue();
            Object usage = values.get("usage");
            Object aliases = values.get("aliases");
            Object permission = values.get("permission");
            if (usage != null) {
                command.setUsage(usage.toString());
            }
            if (aliases instanceof List<?> list) {
                List<String> names = new ArrayList<>();
                for (Object alias : list) {
                    if (!alias.toString().contains(":")) {
                        names.add(alias.toString());
                    }
                }
                command.setAliases(names);
            } else if (aliases != null && !aliases.toString().contains(":")) {
                command.setAliases(List.of(aliases.toString()));
            }
            if (permission != null) {
                command.setPermission(permission.toString());
            }
            commands.add(command);
        }
        return commands;
    }
}
