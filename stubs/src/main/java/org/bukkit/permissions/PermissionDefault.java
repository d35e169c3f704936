// Stand-in for the Paper server API (org.bukkit), written from DalsalioHUD's calls.
package org.bukkit.permissions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum PermissionDefault {
    TRUE("true"),
    FALSE("false"),
    OP("op", "isop", "operator", "isoperator", "admin", "isadmin"),
    NOT_OP("!op", "notop", "!operator", "notoperator", "!admin", "notadmin");

    private static final Map<String, PermissionDefault> LOOKUP = new HashMap<>();

    static {
        for (PermissionDefault value : values()) {
            for (String name : value.names) {
                LOOKUP.put(name, value);
            }
        }
    }

    private final String[] names;

    PermissionDefault(String... names) {
        this.names = names;
    }

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    public static PermissionDefault getByName(String name) {
        return LOOKUP.get(name.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z!]", ""));
    }
}
