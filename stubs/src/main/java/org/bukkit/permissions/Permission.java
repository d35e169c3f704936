// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Permission {
    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private PermissionDefault defaultValue = PermissionDefault.OP;
    private final String description;

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        if (defaultValue != null) {
            this.defaultValue = defaultValue;
        }
        if (children != null) {
            this.children.putAll(children);
        }
    }

    public String getName() {
        return name;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public static List<Permission> loadPermissions(Map<?, ?> data, String error, PermissionDefault def) {
        List<Permission> result = new ArrayList<>();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            try {
                // A value that is not a map loads here as a permission with no keys, where
                // Bukkit's cast to a map fails and that entry is skipped.
                Map<?, ?> values = entry.getValue() instanceof Map<?, ?> map ? map : Map.of();
                result.add(loadPermission(entry.getKey().toString(), values, def, result));
            } catch (RuntimeException ex) {
                // Stops at the first bad entry and throws, unlike Bukkit, which logs the error and
                // goes on loading the remaining entries.
                throw new IllegalArgumentException(String.format(error, entry.getKey()), ex);
            }
        }
        return result;
    }

    public static Permission loadPermission(String name, Map<?, ?> data, PermissionDefault def, List<Permission> output) {
        Object rawDefault = data.get("default");
        if (rawDefault != null) {
            PermissionDefault value = PermissionDefault.getByName(rawDefault.toString());
            if (value == null) {
                throw new IllegalArgumentException("'default' key contained unknown value");
            }
            def = value;
        }
        Map<String, Boolean> children = null;
        Object rawChildren = data.get("children");
        if (rawChildren instanceof Iterable<?> list) {
            children = new LinkedHashMap<>();
            for (Object child : list) {
                if (child != null) {
                    children.put(child.toString(), Boolean.TRUE);
                }
            }
        } else if (rawChildren instanceof Map<?, ?> map) {
            children = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String childName = entry.getKey().toString();
                if (entry.getValue() instanceof Boolean value) {
                    children.put(childName, value);
                } else if (entry.getValue() instanceof Map<?, ?> nested) {
                    Permission child = loadPermission(childName, nested, def, output);
                    children.put(child.getName(), Boolean.TRUE);
                    if (output != null) {
                        output.add(child);
                    }
                } else {
                    throw new IllegalArgumentException("Child '" + childName + "' contains invalid value");
                }
            }
        } else if (rawChildren != null) {
            throw new IllegalArgumentException("'children' key is of wrong type");
        }
        Object description = data.get("description");
        return new Permission(name, description == null ? null : description.toString(), def, children);
    }
}
