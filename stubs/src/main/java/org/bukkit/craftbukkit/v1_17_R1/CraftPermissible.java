// Stand-in for the Paper server (CraftBukkit implementation), written for DalsalioHUD's stand-in server.
package org.bukkit.craftbukkit.v1_17_R1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/**
 * The permissions of one sender: the defaults of the registered permissions (true, false, op, not op) with their
 * children, then the attachments; a node nobody registered defaults to op.
 */
public final class CraftPermissible {
    private final CraftServer server;
    private final BooleanSupplier op;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final Map<String, Boolean> effective = new HashMap<>();
    private boolean dirty = true;
    private boolean lastOp;
    private int lastGeneration;

    public CraftPermissible(CraftServer server, BooleanSupplier op) {
        this.server = server;
        this.op = op;
    }

    public synchronized boolean isPermissionSet(String name) {
        recalculate();
        return effective.containsKey(name.toLowerCase(Locale.ENGLISH));
    }

    public synchronized boolean hasPermission(String name) {
        recalculate();
        String key = name.toLowerCase(Locale.ENGLISH);
        Boolean value = effective.get(key);
        if (value != null) {
            return value;
        }
        Permission permission = server.getPluginManager().getPermission(key);
        return permission != null ? permission.getDefault().getValue(op.getAsBoolean()) : op.getAsBoolean();
    }

    /**
     * This stub accepts a disabled plug-in. Bukkit's addAttachment throws IllegalArgumentException
     * when the plug-in is not enabled.
     */
    public synchronized PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        PermissionAttachment attachment = new PermissionAttachment(plugin) {
            @Override
            public void setPermission(String node, boolean set) {
                super.setPermission(node, set);
                invalidate();
            }

            @Override
            public void unsetPermission(String node) {
                super.unsetPermission(node);
                invalidate();
            }
        };
        attachment.setPermission(name, value);
        attachments.add(attachment);
        dirty = true;
        return attachment;
    }

    public synchronized void removeAttachment(PermissionAttachment attachment) {
        if (!attachments.remove(attachment)) {
            throw new IllegalArgumentException("Given attachment is not part of Permissible object");
        }
        dirty = true;
    }

    public synchronized void removeAttachments(Plugin plugin) {
        dirty |= attachments.removeIf(attachment -> attachment.getPlugin() == plugin);
    }

    public synchronized void invalidate() {
        dirty = true;
    }

    private void recalculate() {
        boolean isOp = op.getAsBoolean();
        int generation = server.getPluginManager().getPermissionGeneration();
        if (!dirty && isOp == lastOp && generation == lastGeneration) {
            return;
        }
        lastOp = isOp;
        lastGeneration = generation;
        effective.clear();
        for (Permission permission : server.getPluginManager().getPermissionList()) {
            if (permission.getDefault().getValue(isOp)) {
                set(permission.getName(), true, 0);
            }
        }
        for (PermissionAttachment attachment : attachments) {
            attachment.getPermissions().forEach((node, value) -> set(node, value, 0));
        }
        dirty = false;
    }

    private void set(String name, boolean value, int depth) {
        String key = name.toLowerCase(Locale.ENGLISH);
        effective.put(key, value);
        Permission permission = server.getPluginManager().getPermission(key);
        if (permission != null && depth < 32) {
            permission.getChildren().forEach((child, childValue) -> set(child, childValue == value, depth + 1));
        }
    }
}
