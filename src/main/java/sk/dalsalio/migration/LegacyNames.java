/*
 * Turns a configured name into a particle, enchantment or potion effect, accepting both older and
 * newer spellings. Each lookup first normalizes the name, then maps known alternative spellings
 * through a switch and passes any other name through unchanged. Particles resolve as enum
 * constants, enchantments through the Bukkit registry, and effects through the server's native
 * registry before conversion to the Bukkit type.
 */
package sk.dalsalio.migration;

import java.util.Locale;

import net.minecraft.core.IRegistry;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.effect.MobEffectList;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/**
 * Resolves particle, enchantment and potion effect names whose spelling differs
 * between server versions.
 */
public final class LegacyNames {
   /**
    * Only static helpers live here, so no instances are made.
    */
   private LegacyNames() {
   }

   /**
    * Uppercases with the root locale so the result does not depend on the default locale, then
    * removes "MINECRAFT:" wherever it occurs; "minecraft:smoke" becomes "SMOKE".
    */
   private static String normalize(String name) {
      return name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "");
   }

   /**
    * Tries the normalized name first, so a name that is already a constant on this server wins,
    * and only on failure maps it to the older spelling; "smoke" on a server without SMOKE resolves
    * to SMOKE_NORMAL.
    */
   public static Particle particle(String name) {
      String normalized = normalize(name);
      try {
         return Particle.valueOf(normalized);
      } catch (IllegalArgumentException ignored) {
         // fall through — try known renames
      }
      String legacy = switch (normalized) {
         case "BLOCK" -> "BLOCK_DUST";
         case "EFFECT" -> "SPELL";
         case "INSTANT_EFFECT" -> "SPELL_INSTANT";
         case "ENTITY_EFFECT" -> "SPELL_MOB_AMBIENT";
         case "ENCHANTED_HIT" -> "CRIT_MAGIC";
         case "ANGRY_VILLAGER" -> "VILLAGER_ANGRY";
         case "HAPPY_VILLAGER" -> "VILLAGER_HAPPY";
         case "ENCHANT" -> "ENCHANTMENT_TABLE";
         case "DUST" -> "REDSTONE";
         case "SMOKE" -> "SMOKE_NORMAL";
         case "LARGE_SMOKE" -> "SMOKE_LARGE";
         case "POOF" -> "EXPLOSION_NORMAL";
         case "EXPLOSION" -> "EXPLOSION_LARGE";
         case "EXPLOSION_EMITTER" -> "EXPLOSION_HUGE";
         case "FIREWORK" -> "FIREWORKS_SPARK";
         case "TOTEM_OF_UNDYING" -> "TOTEM";
         case "BUBBLE" -> "WATER_BUBBLE";
         case "FISHING" -> "WATER_WAKE";
         case "RAIN" -> "WATER_DROP";
         case "UNDERWATER" -> "SUSPENDED";
         case "WITCH" -> "SPELL_WITCH";
         default -> normalized;
      };
      // If neither spelling is a constant, this valueOf throws IllegalArgumentException to the
      // caller.
      return Particle.valueOf(legacy);
   }

   /**
    * Old constant-style names are rewritten to modern key names, lowercased and looked up under
    * the minecraft namespace; "DAMAGE_ALL" becomes minecraft:sharpness.
    */
   public static Enchantment enchantment(String name) {
      String normalized = normalize(name);
      String modern = switch (normalized) {
         case "DURABILITY" -> "UNBREAKING";
         case "DAMAGE_ALL" -> "SHARPNESS";
         case "DAMAGE_UNDEAD" -> "SMITE";
         case "DAMAGE_ARTHROPODS" -> "BANE_OF_ARTHROPODS";
         case "DIG_SPEED" -> "EFFICIENCY";
         case "LOOT_BONUS_BLOCKS" -> "FORTUNE";
         case "LOOT_BONUS_MOBS" -> "LOOTING";
         case "ARROW_DAMAGE" -> "POWER";
         case "ARROW_KNOCKBACK" -> "PUNCH";
         case "ARROW_FIRE" -> "FLAME";
         case "ARROW_INFINITE" -> "INFINITY";
         case "PROTECTION_ENVIRONMENTAL" -> "PROTECTION";
         case "PROTECTION_FIRE" -> "FIRE_PROTECTION";
         case "PROTECTION_FALL" -> "FEATHER_FALLING";
         case "PROTECTION_EXPLOSIONS" -> "BLAST_PROTECTION";
         case "PROTECTION_PROJECTILE" -> "PROJECTILE_PROTECTION";
         case "OXYGEN" -> "RESPIRATION";
         case "WATER_WORKER" -> "AQUA_AFFINITY";
         case "LUCK" -> "LUCK_OF_THE_SEA";
         case "SWEEPING_EDGE" -> "SWEEPING_EDGE";
         default -> normalized;
      };
      return Registry.ENCHANTMENT.get(NamespacedKey.minecraft(modern.toLowerCase(Locale.ROOT)));
   }

   /**
    * Unlike the particle lookup, a missing effect returns null instead of throwing.
    */
   public static PotionEffectType effect(String name) {
      String normalized = normalize(name);
      String modern = switch (normalized) {
         case "SLOW" -> "SLOWNESS";
         case "SLOW_DIGGING" -> "MINING_FATIGUE";
         case "FAST_DIGGING" -> "HASTE";
         case "INCREASE_DAMAGE" -> "STRENGTH";
         case "HEAL" -> "INSTANT_HEALTH";
         case "HARM" -> "INSTANT_DAMAGE";
         case "JUMP" -> "JUMP_BOOST";
         case "CONFUSION" -> "NAUSEA";
         case "DAMAGE_RESISTANCE" -> "RESISTANCE";
         default -> normalized;
      };
      // "CONFUSION" becomes the key minecraft:nausea before the native registry lookup.
      MobEffectList effect = IRegistry.V.get(new MinecraftKey("minecraft", modern.toLowerCase(Locale.ROOT)));
      // Converts to the Bukkit type through the effect's numeric registry id, since getById takes
      // that id.
      return effect == null ? null : PotionEffectType.getById(MobEffectList.getId(effect));
   }
}
