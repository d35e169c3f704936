/*
 * Plays per-event party feedback: each public method pairs sounds, gated by sounds(), with
 * particle bursts or rings, gated inside burst and ring by particles(). Both gates read the
 * effects section of the PartyConfig for the owning plugin on every call, and effects.enabled
 * switches both off. Sounds are played to the affected player only, while particles are spawned
 * into the world around that player. Most particle amounts pass through count, so one
 * effects.particle-count value replaces each of those defaults.
 */
package sk.dalsalio.partyhud.effects;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import sk.dalsalio.hud.module.PartyConfig;

/**
 * Party feedback sounds and particles.
 */
public class PartyFX {
    /**
     * Only used to look up the configuration through PartyConfig.get.
     */
    private final Plugin plugin;

    public PartyFX(Plugin plugin) {
        this.plugin = plugin;
    }

    private boolean enabled() {
        return PartyConfig.get(plugin).getBoolean("effects.enabled", true);
    }

    /**
     * Both the master switch and the sound switch default to true, so a missing key leaves sounds
     * on.
     */
    private boolean sounds() {
        return enabled() && PartyConfig.get(plugin).getBoolean("effects.sounds", true);
    }

    private boolean particles() {
        return enabled() && PartyConfig.get(plugin).getBoolean("effects.particles", true);
    }

    /**
     * Returns effects.particle-count when set, else the caller's default, clamped at zero; with
     * the key set to 12, every count(...) call in this class spawns 12, and a negative value such
     * as -5 spawns none.
     */
    private int count(int defaultCount) {
        return Math.max(0, PartyConfig.get(plugin).getInt("effects.particle-count", defaultCount));
    }

    /**
     * Spawns one cloud one block above the player's feet, spread by the given offsets, with a zero
     * extra value.
     */
    private void burst(Player player, Particle particle, int amount, double spreadX, double spreadY, double spreadZ) {
        if (!particles()) {
            return;
        }
        World world = player.getWorld();
        Location location = player.getLocation().add(0.0, 1.0, 0.0);
        world.spawnParticle(particle, location, amount, spreadX, spreadY, spreadZ, 0.0);
    }

    private void ring(Player player, Particle particle, int amount, double radius, double height) {
        if (!particles()) {
            return;
        }
        World world = player.getWorld();
        Location center = player.getLocation().add(0.0, height, 0.0);
        // Places amount points evenly on a horizontal circle; with amount 18 the angle grows by 20
        // degrees a step, so i=0 lands at (radius, 0) and i=9 at (-radius, 0). An amount of zero
        // spawns nothing.
        for (int i = 0; i < amount; i++) {
            double angle = 2.0 * Math.PI * ((double) i / amount);
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            // clone is needed because Location.add changes the location in place; without it each
            // point would build on the previous point's offset.
            Location point = center.clone().add(x, 0.0, z);
            world.spawnParticle(particle, point, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    public void partyCreated(Player leader) {
        if (sounds()) {
            leader.playSound(leader.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.75f, 1.55f);
            leader.playSound(leader.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.45f, 1.2f);
        }
        burst(leader, Particle.VILLAGER_HAPPY, count(22), 0.6, 0.9, 0.6);
        ring(leader, Particle.END_ROD, 18, 0.8, 0.2);
    }

    public void inviteSent(Player leader) {
        if (sounds()) {
            leader.playSound(leader.getLocation(), Sound.UI_BUTTON_CLICK, 0.65f, 1.85f);
        }
        burst(leader, Particle.END_ROD, count(10), 0.25, 0.55, 0.25);
        burst(leader, Particle.SPELL_WITCH, count(6), 0.2, 0.3, 0.2);
    }

    public void inviteReceived(Player player) {
        if (sounds()) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.65f);
            player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.7f, 1.2f);
        }
        burst(player, Particle.END_ROD, count(14), 0.4, 0.7, 0.4);
        // The note count is fixed at 2 and ignores effects.particle-count, as do the
        // angry-villager and single-note bursts and the ring amounts.
        burst(player, Particle.NOTE, 2, 0.35, 0.5, 0.35);
    }

    /**
     * Gives an accepted invite exactly the same feedback as a join.
     */
    public void inviteAccepted(Player member) {
        memberJoined(member);
    }

    public void memberJoined(Player member) {
        if (sounds()) {
            member.playSound(member.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.9f, 1.25f);
            member.playSound(member.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.8f);
        }
        burst(member, Particle.TOTEM, count(14), 0.45, 0.8, 0.45);
        burst(member, Particle.FIREWORKS_SPARK, count(18), 0.55, 0.9, 0.55);
    }

    public void memberLeft(Player member) {
        if (sounds()) {
            member.playSound(member.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.75f, 0.85f);
        }
        burst(member, Particle.CLOUD, count(10), 0.35, 0.25, 0.35);
    }

    public void kicked(Player member) {
        if (sounds()) {
            member.playSound(member.getLocation(), Sound.ENTITY_IRON_GOLEM_HURT, 0.65f, 1.0f);
            member.playSound(member.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1.0f);
        }
        burst(member, Particle.SMOKE_LARGE, count(12), 0.45, 0.5, 0.45);
        burst(member, Particle.VILLAGER_ANGRY, 6, 0.4, 0.6, 0.4);
    }

    public void promoted(Player member) {
        if (sounds()) {
            member.playSound(member.getLocation(), Sound.ITEM_TOTEM_USE, 0.65f, 1.4f);
            member.playSound(member.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.55f, 1.3f);
        }
        burst(member, Particle.FIREWORKS_SPARK, count(22), 0.55, 0.9, 0.55);
        ring(member, Particle.END_ROD, 22, 0.95, 0.25);
    }

    public void trackingOn(Player player) {
        if (sounds()) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.65f, 1.4f);
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BIT, 0.4f, 1.9f);
        }
        burst(player, Particle.CRIT_MAGIC, count(10), 0.25, 0.45, 0.25);
    }

    public void voteCast(Player member) {
        if (sounds()) {
            member.playSound(member.getLocation(), Sound.UI_BUTTON_CLICK, 0.55f, 1.75f);
        }
        burst(member, Particle.NOTE, 1, 0.25, 0.35, 0.25);
    }

    public void votePassed(Player member) {
        if (sounds()) {
            member.playSound(member.getLocation(), Sound.UI_TOAST_IN, 0.8f, 1.2f);
            member.playSound(member.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, 0.6f, 1.3f);
        }
        burst(member, Particle.FIREWORKS_SPARK, count(16), 0.45, 0.7, 0.45);
    }

    public void trackingOff(Player player) {
        if (sounds()) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.45f, 0.85f);
        }
        burst(player, Particle.SPELL_INSTANT, count(8), 0.25, 0.45, 0.25);
    }
}
