// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private String name;
    private String main;
    private String version;
    private List<String> depend = List.of();
    private List<String> softDepend = List.of();
    private Map<String, Map<String, Object>> commands = Map.of();
    private List<Permission> permissions = List.of();

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        load(map);
    }

    private void load(Map<?, ?> map) throws InvalidDescriptionException {
        name = required(map, "name").replace(' ', '_');
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        version = required(map, "version");
        main = required(map, "main");
        if (main.startsWith("org.bukkit.")) {
            throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        }
        depend = names(map.get("depend"), "depend");
        softDepend = names(map.get("softdepend"), "softdepend");
        Object rawCommands = map.get("commands");
        if (rawCommands != null) {
            if (!(rawCommands instanceof Map<?, ?> commandMap)) {
                throw new InvalidDescriptionException("commands are of wrong type");
            }
            Map<String, Map<String, Object>> parsed = new LinkedHashMap<>();
            for (Map.Entry<?, ?> command : commandMap.entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (command.getValue() instanceof Map<?, ?> properties) {
                    for (Map.Entry<?, ?> property : properties.entrySet()) {
                        values.put(property.getKey().toString(), property.getValue());
                    }
                } else if (command.getValue() != null) {
                    throw new InvalidDescriptionException("command '" + command.getKey() + "' is of wrong type");
                }
                parsed.put(command.getKey().toString(), values);
            }
            commands = parsed;
        }
        Object rawPermissions = map.get("permissions");
        if (rawPermissions != null) {
            if (!(rawPermissions instanceof Map<?, ?> permissionMap)) {
                throw new InvalidDescriptionException("permissions are of wrong type");
            }
            PermissionDefault defaultPermission = PermissionDefault.OP;
            Object rawDefault = map.get("default-permission");
            if (rawDefault != null) {
                defaultPermission = PermissionDefault.getByName(rawDefault.toString());
                if (defaultPermission == null) {
                    throw new InvalidDescriptionException("default-permission '" + rawDefault + "' is not valid");
                }
            }
            // Bukkit keeps the raw map and loads permissions on the first getPermissions call;
            // this stub loads them here, so a bad node fails construction.
            try {
                permissions = Permission.loadPermissions(permissionMap,
                        "Permission node '%s' in plugin description file for " + name + " is invalid",
                        defaultPermission);
            } catch (IllegalArgumentException e) {
                throw new InvalidDescriptionException(e, "permissions are invalid");
            }
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    private static List<String> names(Object value, String key) throws InvalidDescriptionException {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof Iterable<?> iterable)) {
            throw new InvalidDescriptionException(key + " is of wrong type");
        }
        List<String> result = new ArrayList<>();
        for (Object entry : iterable) {
            result.add(entry.toString().replace(' ', '_'));
        }
        return List.copyOf(result);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
