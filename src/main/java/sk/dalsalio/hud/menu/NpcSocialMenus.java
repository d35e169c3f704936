/*
 * Finds NPC players that registered social providers offer to a player, and forwards trade or
 * friend requests to them. targets collects and deduplicates the offers, keeping with each NPC the
 * provider registration that listed it. request rechecks the same conditions through valid before
 * calling that provider, since the list may be stale by the time the player clicks.
 */
package sk.dalsalio.hud.menu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.api.HudNpcSocialProvider;

/** Validated NPC social targets offered by registered providers. */
final class NpcSocialMenus {

    record Target(RegisteredServiceProvider<HudNpcSocialProvider> registration, Player npc) {}

    static boolean valid(DalsalioHUD plugin, Player player, Target target) {
        Player npc = target.npc();
        // Checks run in order and stop at the first failure, so the provider is asked again for
        // its targets only after the cheaper checks pass. resolveMember must return this very
        // Player object, and distanceSquared at most 100 means within 10 blocks.
        return target.registration().getPlugin().isEnabled()
                && player.isOnline() && npc.isValid()
                && plugin.api().resolveMember(npc.getUniqueId()) == npc
                && plugin.api().member(npc.getUniqueId()).npc()
                && player.getWorld() == npc.getWorld()
                && player.canSee(npc)
                && player.getLocation().distanceSquared(npc.getLocation()) <= 100
                && target.registration().getProvider().targets(player)
                        .stream().anyMatch(candidate -> candidate == npc);
    }

    static List<Target> targets(DalsalioHUD plugin, Player player) {
        List<Target> result = new ArrayList<>();
        Set<UUID> npcs = new HashSet<>();
        for (RegisteredServiceProvider<HudNpcSocialProvider> entry
                : Bukkit.getServicesManager().getRegistrations(HudNpcSocialProvider.class)) {
            if (!entry.getPlugin().isEnabled()) continue;
            for (Player npc : entry.getProvider().targets(player)) {
                if (npc == null) continue;
                Target target = new Target(entry, npc);
                // Deduplication by UUID happens only after validation, so the first provider in
                // registration order to offer a valid NPC keeps it.
                if (valid(plugin, player, target) && npcs.add(npc.getUniqueId())) {
                    result.add(target);
                }
            }
        }
        return result;
    }

    static void request(DalsalioHUD plugin, Player player, Target target, boolean trade) {
        if (!valid(plugin, player, target)) {
            player.sendMessage("That NPC is no longer nearby. Open the list again.");
            return;
        }
        player.closeInventory();
        if (trade) target.registration().getProvider().requestTrade(player, target.npc().getUniqueId());
        else target.registration().getProvider().requestFriend(player, target.npc().getUniqueId());
    }
}
