/*
 * Shares experience that a party member gains with their other online party members. Each exp
 * event is filtered by config, amount and party, then receivers are collected, limited to the same
 * world and a block radius when the range check is on. In DUPLICATE mode each receiver gets the
 * full amount on top of the source's. In SPLIT mode the amount is divided among the source and
 * receivers. Players in awardingPlayers are skipped as sources, so a grant made here is not shared
 * again. Config is read through a snapshot cached for up to one second.
 */
package sk.dalsalio.partyhud.sharedexp;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.module.PartyConfig;
import sk.dalsalio.partyhud.party.Party;
import sk.dalsalio.partyhud.party.PartyService;

public final class SharedExpHandler {

    private static final long CONFIG_CACHE_MS = 1000L;

    private static volatile ConfigSnapshot cachedConfig;
    private static volatile long cachedAtMs;

    private SharedExpHandler() {}

    public static void handle(Plugin plugin, PartyService partyService, PlayerExpChangeEvent e, Set<UUID> awardingPlayers) {
        if (plugin == null || partyService == null || e == null || awardingPlayers == null) return;

        ConfigSnapshot cfg = getConfig(plugin);
        if (!cfg.enabled) return;

        Player source = e.getPlayer();
        int baseExp = e.getAmount();
        // Zero or negative amounts are never shared.
        if (baseExp <= 0) return;

        UUID sourceId = source.getUniqueId();
        if (awardingPlayers.contains(sourceId)) return;

        Party party = partyService.getPartyOf(sourceId).orElse(null);
        if (party == null) return;

        boolean rangeCheck = cfg.rangeEnabled;
        double rangeSq = cfg.rangeSq;
        boolean splitMode = cfg.splitMode;

        List<Player> receivers = new ArrayList<Player>();
        for (UUID memberId : party.getMembers()) {
            if (memberId.equals(sourceId)) continue;

            Player member = Bukkit.getPlayer(memberId);
            if (member == null || !member.isOnline()) continue;

            if (rangeCheck) {
                if (!member.getWorld().equals(source.getWorld())) continue;
                // Compares squared distances to avoid a square root. The default 48 blocks gives
                // 2304.
                if (member.getLocation().distanceSquared(source.getLocation()) > rangeSq) continue;
            }

            receivers.add(member);
        }

        if (!splitMode) {
            giveExpToMembers(receivers, baseExp, awardingPlayers);
            return;
        }

        // total counts the source plus the receivers. With no receivers it is 1, and the event
        // amount is left untouched.
        int total = receivers.size() + 1;
        if (total <= 1) return;

        // Example: 10 exp with 2 receivers gives total 3, perMember 3 and remainder 1. The source
        // keeps 4 and each receiver gets 3.
        int perMember = baseExp / total;
        int remainder = baseExp % total;
        e.setAmount(perMember + remainder);
        giveExpToMembers(receivers, perMember, awardingPlayers);
    }

    private static void giveExpToMembers(List<Player> receivers, int amount, Set<UUID> awardingPlayers) {
        // In split mode perMember is 0 when the amount is below total, e.g. 2 exp over 3 players.
        // Receivers then get nothing and the source keeps all 2 through the remainder.
        if (amount <= 0) return;

        for (Player member : receivers) {
            UUID memberId = member.getUniqueId();
            // add returns false if the member is already being awarded, so they are skipped. The
            // finally block clears the mark even if giveExp throws.
            if (!awardingPlayers.add(memberId)) continue;
            try {
                member.giveExp(amount);
            } finally {
                awardingPlayers.remove(memberId);
            }
        }
    }

    private static ConfigSnapshot getConfig(Plugin plugin) {
        long now = System.currentTimeMillis();
        ConfigSnapshot snapshot = cachedConfig;
        // Rebuilds the snapshot when none exists, when it is at least a second old, or when
        // PartyConfig returns a different object than the one it was built from (a reference
        // comparison).
        if (snapshot == null || now - cachedAtMs >= CONFIG_CACHE_MS || snapshot.source != PartyConfig.get(plugin)) {
            snapshot = new ConfigSnapshot(plugin);
            cachedConfig = snapshot;
            cachedAtMs = now;
        }
        return snapshot;
    }

    private static final class ConfigSnapshot {
        private final Object source;
        private final boolean enabled;
        private final boolean rangeEnabled;
        private final double rangeSq;
        private final boolean splitMode;

        private ConfigSnapshot(Plugin plugin) {
            this.source = PartyConfig.get(plugin);
            this.enabled = PartyConfig.get(plugin).getBoolean("shared-exp.enabled", true);
            this.rangeEnabled = PartyConfig.get(plugin).getBoolean("shared-exp.range-check.enabled", true);
            double blocks = PartyConfig.get(plugin).getDouble("shared-exp.range-check.blocks", 48.0);
            this.rangeSq = blocks * blocks;
            // Any mode other than SPLIT, compared case-insensitively, means duplicate mode.
            this.splitMode = "SPLIT".equalsIgnoreCase(PartyConfig.get(plugin).getString("shared-exp.mode", "DUPLICATE"));
        }
    }
}
