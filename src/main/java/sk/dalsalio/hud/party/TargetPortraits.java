/*
 * Supplies custom portrait glyphs for entities run by MythicMobs or ModelEngine and installs the
 * assets those glyphs need. install copies a default atlas texture into the data folder and adds a
 * bitmap font provider for it to a YAML font file, each only when not yet present, so existing
 * files and edits are kept. select is called by TargetPanel with its loaded properties and returns
 * a glyph or null. It reaches the plugin APIs only through nested holder classes.
 */
package sk.dalsalio.hud.party;

import com.ticxo.modelengine.api.ModelEngineAPI;

import io.lumine.mythic.bukkit.MythicBukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;

import sk.dalsalio.hud.DalsalioHUD;

/** Optional portraits for RPG models; stock entities keep built-in character heads. */
public final class TargetPortraits {
  private TargetPortraits() {}

  /**
   * An atlas missing from the jar, or any I/O failure while copying or saving, is rethrown as
   * UncheckedIOException, so install fails outright instead of carrying on.
   */
  public static void install(DalsalioHUD plugin) {
    try {
      String atlas = "textures/assets/enorialshud/target_custom_heads.png";
      var dest = plugin.getDataFolder().toPath().resolve(atlas);
      if (!Files.exists(dest)) {
        Files.createDirectories(dest.getParent());
        try (var resource = plugin.getResource("default/" + atlas)) {
          if (resource == null) {
            throw new IOException("Missing custom target portrait atlas");
          }
          Files.copy(resource, dest);
        }
      }
      var providers = new File(plugin.getDataFolder(), "assets/font/target-heads.yml");
      var config = YamlConfiguration.loadConfiguration(providers);
      String path = "target-heads.providers.dalsalio-model-portraits";
      // The provider is written only when its path is absent, so edits to an existing entry
      // survive; the two chars are mapped onto the atlas at height 24.
      if (!config.contains(path)) {
        config.set(path + ".type", "bitmap");
        config.set(path + ".texture", "assets/enorialshud/target_custom_heads.png");
        config.set(path + ".height", 24);
        config.set(path + ".chars", List.of("\uF180\uF181"));
        Files.createDirectories(providers.toPath().getParent());
        config.save(providers);
      }
    } catch (IOException exception) {
      throw new UncheckedIOException("Cannot install custom target portraits", exception);
    }
  }

  /**
   * MythicMobs mappings win over ModelEngine ones, and models are tried in their map's iteration
   * order. An entity that has models but no mapped model gets the UNKNOWN glyph rather than null,
   * so TargetPanel skips its type-based lookup. A LinkageError, such as missing API classes, or
   * any runtime failure also yields UNKNOWN; null means neither plugin gave an answer.
   */
  static String select(DalsalioHUD plugin, LivingEntity entity, Properties heads) {
    try {
      if (Bukkit.getPluginManager().isPluginEnabled("MythicMobs")) {
        String mythic = Mythic.id(entity);
        if (mythic != null && heads.getProperty("MYTHIC." + mythic) != null) {
          return heads.getProperty("MYTHIC." + mythic);
        }
      }
      if (Bukkit.getPluginManager().isPluginEnabled("ModelEngine")) {
        var models = Models.ids(entity);
        for (var model : models) {
          String found = heads.getProperty("MODEL." + model);
          if (found != null) {
            return found;
          }
        }
        if (!models.isEmpty()) {
          return heads.getProperty("UNKNOWN", "f16c");
        }
      }
    } catch (LinkageError | RuntimeException exception) {
      return heads.getProperty("UNKNOWN", "f16c");
    }
    return null;
  }

  /** Isolates MythicMobs classes so they are only loaded when this is called. */
  private static final class Mythic {
    static String id(LivingEntity entity) {
      // An empty Optional means the entity is not an active Mythic mob, which gives null.
      var mob =
          MythicBukkit.inst()
              .getMobManager()
              .getActiveMob(entity.getUniqueId())
              .orElse(null);
      return mob == null ? null : mob.getType().getInternalName();
    }
  }

  /** Isolates ModelEngine classes so they are only loaded when this is called. */
  private static final class Models {
    static Set<String> ids(LivingEntity entity) {
      var modeled = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
      // The model map's keys serve as model ids; an entity with no modeled entity yields an empty
      // set.
      return modeled == null ? Set.of() : modeled.getModels().keySet();
    }
  }

}
