/*
 * Generates the resource pack in a fresh directory. It copies the editable pack source and applies
 * the composition snapshot, then turns layouts, display layouts and popups into bitmap font
 * providers and PNG textures while collecting shader positions. Texture glyphs come from
 * bakeTexture, which cuts large images into tiles, and bakeTile, which takes private-use
 * characters from a shared counter and deduplicates by tile key and image region, so repeated
 * textures reuse one PNG and one glyph. Glyphs and text fonts are registered in the PackRegistry.
 * After the other art builders run, the collected positions are substituted into the text vertex
 * shader, and only build() applies the pack profile.
 */
package sk.dalsalio.hud.pack;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import sk.dalsalio.hud.DalsalioHUD;
import sk.dalsalio.hud.avatar.AvatarFont;
import sk.dalsalio.hud.avatar.HeadMapFont;
import sk.dalsalio.hud.avatar.MinimapLayoutFonts;
import sk.dalsalio.hud.compat.ClientRenderProfile;
import sk.dalsalio.hud.compat.HudShaderFixes;
import sk.dalsalio.hud.compat.PackProfile;
import sk.dalsalio.hud.menu.MainMenuArtwork;
import sk.dalsalio.hud.model.FunctionData;
import sk.dalsalio.hud.model.HudElement;
import sk.dalsalio.hud.model.HudLayer;
import sk.dalsalio.hud.model.HudLayout;
import sk.dalsalio.hud.model.PackFont;
import sk.dalsalio.hud.model.TextLayer;
import sk.dalsalio.hud.model.TextureLayer;
import sk.dalsalio.hud.model.position.OffsetPosition;
import sk.dalsalio.hud.model.position.PositionContainer;
import sk.dalsalio.hud.model.position.ScreenPosition;
import sk.dalsalio.hud.model.position.ShaderInfo;
import sk.dalsalio.hud.social.SocialArtwork;
import sk.dalsalio.hud.theme.HotbarOverlay;
import sk.dalsalio.hud.theme.PartyFrameOpening;
import sk.dalsalio.hud.theme.ThemePack;
import sk.dalsalio.hud.util.CopyUtil;
import sk.dalsalio.lib.gson.Gson;
import sk.dalsalio.lib.gson.GsonBuilder;
import sk.dalsalio.lib.gson.JsonArray;
import sk.dalsalio.lib.gson.JsonObject;

/**
 * Holds per-build state: the character counter, the image caches and the shader position container
 * all accumulate across every holder processed by one build.
 */
public class BuildablePack {
	private final DalsalioHUD plugin;
	private final File packDirectory;
	private final File fontDirectory;
	private final File textureDirectory;
	private final PackRegistry registry;
	private final HudPackComposition.Snapshot composition;
	/**
	 * Collects one shader entry per baked tile or font-backed text layer; addThenGetAscent returns
	 * the ascent written into the provider, and build() later renders the entries into the
	 * shader's %POSITIONS% placeholder.
	 */
	private final PositionContainer positions = new PositionContainer();
	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Next private-use character for a new glyph, starting at U+E000; each new glyph takes the
	 * current value and increments it.
	 */
	private char nextTextureChar = '\uE000';

	/**
	 * Identity of a baked glyph: the same font, texture region, ascent, height and advance width
	 * return the cached GlyphInfo instead of a new character.
	 */
	private record TileKey(String font, TextureRegion texture, int ascent, int height, int width) {}

	/**
	 * Identifies an image by its backing data buffer, sample layout, color model, raster translation and size.
	 */
	private record ImageRegion(DataBuffer buffer, SampleModel samples, ColorModel colors,
					   int x, int y, int width, int height) {
		/**
		 * DataBuffer does not override equals, so two regions match only when they view the same
		 * buffer object, which readImage's cache makes true for repeated reads of one file; the
		 * translate values and size tell getSubimage views of that buffer apart.
		 */
		static ImageRegion of(BufferedImage image) {
			WritableRaster raster = image.getRaster();
			return new ImageRegion(raster.getDataBuffer(), raster.getSampleModel(), image.getColorModel(),
					raster.getSampleModelTranslateX(), raster.getSampleModelTranslateY(),
					image.getWidth(), image.getHeight());
		}
	}

	/**
	 * Pairs an image region with a family name taken from the texture path, so identical pixels
	 * under different families still get separate files.
	 */
	private record TextureRegion(String family, ImageRegion image) {}

	/**
	 * Decoded images keyed by file path, so the same file read twice returns the same
	 * BufferedImage and its regions compare equal.
	 */
	private final Map<Path, BufferedImage> sourceImages = new HashMap<>();

	/**
	 * Returns the cached image when present; ImageIO.read returns null for unrecognised formats,
	 * and that case becomes an IOException and is not cached.
	 */
	private BufferedImage readImage(File file) throws IOException {
		BufferedImage loaded = this.sourceImages.get(file.toPath());
		if (loaded != null) {
			return loaded;
		}
		loaded = ImageIO.read(file);
		if (loaded == null) {
			throw new IOException("Invalid texture: " + file);
		}
		this.sourceImages.put(file.toPath(), loaded);
		return loaded;
	}
	/**
	 * Last thing written to each output path: an ImageRegion for baked tiles or a source Path for
	 * copied font textures. A matching value skips the write.
	 */
	private final Map<Path, Object> writtenTextures = new HashMap<>();
	/**
	 * First output path chosen for each texture region; later tiles with the same region point at
	 * that file instead of writing a copy.
	 */
	private final Map<TextureRegion, String> textureRegions = new HashMap<>();
	/**
	 * Glyph already created for each TileKey.
	 */
	private final Map<TileKey, PackRegistry.GlyphInfo> tileGlyphs = new HashMap<>();

	/**
	 * Common view of layouts and popups: a key used as folder name and sort key, plus the elements
	 * to bake.
	 */
	public interface HolderLike {
		String getKey();
		Iterable<HudElement> getElements();
	}

	/**
	 * Uses the plugin's current composition snapshot and the default output folder.
	 */
	public BuildablePack(DalsalioHUD plugin, PackRegistry registry) {
		this(plugin, registry, plugin.packComposition().snapshot());
	}

	/**
	 * Writes into built-pack under the plugin data folder.
	 */
	public BuildablePack(DalsalioHUD plugin, PackRegistry registry, HudPackComposition.Snapshot composition) {
		this(plugin, registry, composition,
				new File(plugin.getDataFolder(), "built-pack"));
	}

	/**
	 * Font JSON and baked textures go under the enorialshud namespace inside the chosen directory.
	 */
	public BuildablePack(DalsalioHUD plugin, PackRegistry registry, HudPackComposition.Snapshot composition,
			File packDirectory) {
		this.plugin = plugin;
		this.composition = composition;
		this.registry = registry;
		this.packDirectory = packDirectory;
		this.fontDirectory = new File(this.packDirectory, "assets/enorialshud/font");
		this.textureDirectory = new File(this.packDirectory, "assets/enorialshud/textures/font");
	}
	
	public File getPackDirectory() {
		return packDirectory;
	}

	/**
	 * Full build, finishing with the pack profile step.
	 */
	public void build() {
		build(true);
	}

	/**
	 * Same build, but PackProfile.apply is skipped.
	 */
	public void buildRaw() {
		build(false);
	}

	/**
	 * Order matters. The output is wiped and refilled from the pack source and composition,
	 * generated fonts are cleared, and holders are baked, which fills positions. The art builders
	 * run and metrics load, and only then is the shader patched, because it needs every collected
	 * position. Any IOException is rethrown unchecked.
	 */
	private void build(boolean applyProfile) {
		try {
			// Starts from an empty directory so files from earlier builds cannot linger.
			if (this.packDirectory.exists()) {
				CopyUtil.deleteDirectory(this.packDirectory.toPath());
			}
			this.packDirectory.mkdirs();

			// The editable pack folder is copied if present, and the composition is applied over
			// it.
			Path pack = Path.of(plugin.getDataFolder().getPath(), "pack");
			if (Files.exists(pack)) {
				CopyUtil.copyDirectory(pack, this.packDirectory.toPath());
			}
			plugin.packComposition().apply(this.packDirectory.toPath(), this.composition);

			// A top-level minecraft folder is moved into assets/minecraft, merging with whatever
			// the composition placed there.
			File minecraftFolder = new File(this.packDirectory, "minecraft");
			if (minecraftFolder.exists()) {
				File destination = new File(this.packDirectory, "assets/minecraft");
				CopyUtil.copyDirectory(minecraftFolder.toPath(), destination.toPath());
				CopyUtil.deleteDirectory(minecraftFolder.toPath());
			}
			// Clears generated layout, popup and texture folders that the copied pack may contain,
			// so only freshly baked output remains.
			resetGeneratedHudResources();

			// Added to every element's screen position; z stays 0.
			OffsetPosition globalOffset = new OffsetPosition(
					plugin.cfg().getInt("layout.global-offset.x"),
					plugin.cfg().getInt("layout.global-offset.y"),
					0
			);

			// Display layouts are written into the same layout folder as regular layouts.
			buildHolderFonts(plugin.layouts().getLayouts(), "layout", globalOffset);
			if (plugin.displays().hasDisplays()) {
				List<HudLayout> displayLayouts = new ArrayList<>();
				for (var display : plugin.displays().getDisplays()) {
					displayLayouts.add(display.layout());
				}
				buildHolderFonts(displayLayouts, "layout", globalOffset);
			}
			buildHolderFonts(plugin.popups().getPopups(), "popup", globalOffset);
			// Runs after the layouts so it can append to the textures.json files they wrote.
			buildThemeForegrounds(globalOffset);

			ThemePack.build(plugin, this.packDirectory.toPath());
			MainMenuArtwork.build(this.packDirectory.toPath());
			SocialArtwork.build(this.packDirectory.toPath());
			HotbarOverlay.build(this.packDirectory.toPath(), this.positions);
			AvatarFont.build(this.packDirectory.toPath(), this.registry);
			HeadMapFont.build(this.packDirectory.toPath(), ClientRenderProfile.protocol(776));
			MinimapLayoutFonts.build(this.packDirectory.toPath(), false);
			// Metrics are loaded only after every generator above has written into the directory.
			this.registry.loadMetrics(this.packDirectory.toPath());

			FileConfiguration config = plugin.cfg();

			// The shader is patched only when the pack supplies it; without it, positions are
			// collected but never written out.
			File shaderFile = new File(this.packDirectory, "assets/minecraft/shaders/core/text.vsh");
			if (shaderFile.exists()) {
				String content = readAll(shaderFile);
				content = HudShaderFixes.legacyHudShadows(content);
				// When any position needs an extended id, the layout range check is widened to
				// also accept 1000 up to 4000, and the other range is capped below 1000 so the two
				// cannot overlap. A shader lacking the expected text is rejected rather than
				// patched partially.
				if (this.positions.usesExtendedIds()) {
					String safeLayoutRange = "id > 99.0 && id < 500.0";
					if (!content.contains(safeLayoutRange)) {
						throw new IOException("HUD shader is missing its layout range; cannot safely add foreground layers");
					}
					content = content.replace(safeLayoutRange,
							"((id > 99.0 && id < 500.0) || (id >= 1000.0 && id < 4000.0))")
							.replace("happyId >= 500.0 &&", "happyId >= 500.0 && happyId < 1000.0 &&");
				}
				// The boss-bar position defaults to 4, which BossBarUtil turns into offset 67.
				content = content.replace("%BOSSBAR_OFFSET%", String.valueOf(BossBarUtil.getOffset(config.getInt("boss-bar.hud-position", 4))))
						.replace("%POSITIONS%", String.join("\n", this.positions.build()))
						.replace("HH_", "EH_");
				writeAll(shaderFile, content);
			}

			if (applyProfile) {
				PackProfile.apply(this.packDirectory.toPath());
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to build resource pack", e);
		}
	}

	/**
	 * Holders, elements and layers are each sorted by lowercased key, so characters from the
	 * shared counter are assigned in a stable order whatever order the sources iterate in.
	 */
	private void buildHolderFonts(Iterable<? extends HolderLike> sourceHolders, String folderName, OffsetPosition globalOffset) throws IOException {
		List<HolderLike> holders = new ArrayList<>();
		for (HolderLike holder : sourceHolders) {
			holders.add(holder);
		}
		holders.sort(Comparator.comparing(holder -> holder.getKey().toLowerCase()));

		for (HolderLike holder : holders) {
			// Each holder gets one textures.json shared by all its texture layers; text layers
			// write their own font files.
			File textureJsonFile = new File(this.fontDirectory, folderName + "/" + holder.getKey() + "/textures.json");
			JsonObject textureJson = new JsonObject();
			JsonArray providers = new JsonArray();
			List<HudElement> elements = new ArrayList<>();
			for (HudElement element : holder.getElements()) {
				elements.add(element);
			}
			elements.sort(Comparator.comparing(element -> element.getKey().toLowerCase()));

			for (HudElement element : elements) {
				List<HudLayer> layers = new ArrayList<>(element.getAsset().getLayers());
				layers.sort(Comparator.comparing(layer -> layer.getKey().toLowerCase()));
				for (HudLayer layer : layers) {
					// Layers of any other type are ignored.
					if (layer instanceof TextureLayer textureLayer) {
						addTextureLayer(folderName, holder.getKey(), element, textureLayer, providers, globalOffset);
					} else if (layer instanceof TextLayer textLayer) {
						addTextLayer(folderName, holder.getKey(), element, textLayer, globalOffset);
					}
				}
			}

			textureJson.add("providers", providers);

			// Holders with no texture glyphs get no textures.json file.
			if (!providers.isEmpty()) {
				writeJson(textureJsonFile, textureJson);
			}
		}
	}

	/**
	 * Deletes only generated folders: font/layout, font/popup and the whole font texture folder.
	 */
	private void resetGeneratedHudResources() throws IOException {
		Path generatedLayouts = new File(this.fontDirectory, "layout").toPath();
		if (Files.exists(generatedLayouts)) {
			CopyUtil.deleteDirectory(generatedLayouts);
		}
		Path generatedPopups = new File(this.fontDirectory, "popup").toPath();
		if (Files.exists(generatedPopups)) {
			CopyUtil.deleteDirectory(generatedPopups);
		}
		Path generatedTextures = this.textureDirectory.toPath();
		if (Files.exists(generatedTextures)) {
			CopyUtil.deleteDirectory(generatedTextures);
		}
	}

	/**
	 * For the three panel layouts, each frame or frame-compact texture layer whose bundled
	 * foreground resource exists gets an extra foreground layer. It is baked into the panel's
	 * existing textures.json and registered under the _foreground path.
	 */
	private void buildThemeForegrounds(OffsetPosition globalOffset) throws IOException {
		for (HudLayout layout : plugin.layouts().getLayouts()) {
			if (!List.of("player-panel", "target-panel", "party-panel").contains(layout.getKey())) {
				continue;
			}
			File textureJsonFile = new File(this.fontDirectory, "layout/" + layout.getKey() + "/textures.json");
			// Skips panels whose textures.json was never written because they had no texture
			// glyphs.
			if (!textureJsonFile.isFile()) {
				continue;
			}
			JsonObject json = this.gson.fromJson(readAll(textureJsonFile), JsonObject.class);
			JsonArray providers = json.getAsJsonArray("providers");
			for (HudElement element : layout.getElements()) {
				for (HudLayer layer : element.getAsset().getLayers()) {
					if (!(layer instanceof TextureLayer textureLayer)
							|| !List.of("frame", "frame-compact").contains(textureLayer.getKey())) {
						continue;
					}
					String texturePath = textureLayer.getTexturePath();
					File sourceTexture = new File(plugin.getDataFolder(), "textures/" + texturePath);
					if (!sourceTexture.isFile()) {
						continue;
					}
					// For example, a texture path of ui/frame.png looks up frame_foreground.png
					// among the bundled frostbound frames.
					String filename = texturePath.substring(texturePath.lastIndexOf('/') + 1)
							.replace(".png", "_foreground.png");
					// Only the presence of the bundled resource is checked; the stream is closed
					// straight away.
					try (InputStream stream = plugin.getResource("theme-art/frostbound/frames/" + filename)) {
						if (stream == null) {
							continue;
						}
					}
					// The foreground z is the larger of the frame's z and any health, mana or food
					// layer's z, plus 0.5, so it exceeds all of them.
					double z = textureLayer.getOffset().getZ();
					for (String sibling : List.of("health", "mana", "food")) {
						HudLayer siblingLayer = element.getAsset().getLayer(sibling);
						if (siblingLayer != null) {
							z = Math.max(z, siblingLayer.getOffset().getZ());
						}
					}
					// An in-memory configuration mirrors the frame's texture, offset and scale
					// settings so a TextureLayer can be built through its normal config
					// constructor.
					YamlConfiguration config = new YamlConfiguration();
					String foregroundPath = texturePath.replace(".png", "_foreground.png");
					config.set("texture.path", foregroundPath);
					config.set("texture.resolution", textureLayer.getResolution());
					config.set("offset.x", textureLayer.getOffset().getX());
					config.set("offset.y", textureLayer.getOffset().getY());
					config.set("offset.z", z + 0.5);
					config.set("scale.x", textureLayer.getScale().getX());
					config.set("scale.y", textureLayer.getScale().getY());
					config.set("scale.scale-offset", textureLayer.getScale().isScaleOffset());
					TextureLayer foreground = new TextureLayer(
							element.getAsset(), textureLayer.getKey() + "-foreground", config, plugin);
					PackRegistry.GlyphInfo glyph = bakeTexture("layout", layout.getKey(),
							element, foreground, providers, globalOffset, foregroundPath, readImage(sourceTexture));
					this.registry.registerTextureInfo("layout", layout.getKey(),
							element.getKey(), foreground.getKey(), foregroundPath, glyph);
				}
			}
			// Rewrites the file even when no foreground was added.
			writeJson(textureJsonFile, json);
		}
	}

	/**
	 * Bakes the default texture path plus every path the layer's conditions can switch to,
	 * deduplicated and sorted case-insensitively so glyph characters come out in a stable order.
	 */
	private void addTextureLayer(String folderName, String holderKey, HudElement element, TextureLayer textureLayer, JsonArray providers, OffsetPosition globalOffset) throws IOException {
		Set<String> paths = new LinkedHashSet<>();
		if (textureLayer.getTexturePath() != null && !textureLayer.getTexturePath().isEmpty()) {
			paths.add(textureLayer.getTexturePath());
		}
		paths.addAll(textureLayer.getConditions().getPossibleTexturePaths());
		List<String> orderedPaths = new ArrayList<>(paths);
		orderedPaths.sort(String.CASE_INSENSITIVE_ORDER);
		if (orderedPaths.isEmpty()) {
			return;
		}
		for (String path : orderedPaths) {
			addTextureLayerForPath(folderName, holderKey, element, textureLayer, providers, globalOffset, path);
		}
	}

	/**
	 * Three cases: an existing file without a function is baked once; an existing file with a
	 * function is sliced into growing frames; a missing file with a function falls back to
	 * numbered step files on disk. A missing file without a function bakes nothing.
	 */
	private void addTextureLayerForPath(String folderName, String holderKey, HudElement element, TextureLayer textureLayer, JsonArray providers, OffsetPosition globalOffset, String texturePath) throws IOException {
		if (texturePath == null || texturePath.isEmpty()) {
			return;
		}

		FunctionData function = textureLayer.getFunction();

		File textureFile = new File(plugin.getDataFolder(), "textures/" + texturePath);
		if (textureFile.exists()) {
			// PartyFrameOpening.apply receives the file name and image first, and its result is
			// what gets baked.
			BufferedImage sourceImage = PartyFrameOpening.apply(textureFile.getName(), readImage(textureFile));

			if (function == null) {
				PackRegistry.GlyphInfo info = bakeTexture(folderName, holderKey, element, textureLayer, providers, globalOffset, texturePath, sourceImage);
				this.registry.registerTextureInfo(folderName, holderKey, element.getKey(), textureLayer.getKey(), texturePath, info);
			} else {
				// The step in pixels is max(1, increment) times resolution. For example, width 100
				// with step 16 gives ceil(100/16) = 7 frames with visible widths 16, 32 … 96, 100.
				int step = Math.max(1, function.increment()) * textureLayer.getResolution();
				int sourceSize = function.orientation() == FunctionData.Orientation.HORIZONTAL ? sourceImage.getWidth() : sourceImage.getHeight();
				int frameCount = (sourceSize + step - 1) / step;
				List<PackRegistry.GlyphInfo> glyphs = new ArrayList<>();
				for (int frame = 1; frame <= frameCount; frame++) {
					// Horizontal frames keep the left part, or the right part when reversed;
					// vertical frames keep the bottom part, or the top part when reversed.
					int visibleSize = Math.min(sourceSize, frame * step);
					BufferedImage clipped = function.orientation() == FunctionData.Orientation.HORIZONTAL
							? sourceImage.getSubimage(function.reversed() ? sourceSize - visibleSize : 0, 0,
									visibleSize, sourceImage.getHeight())
							: sourceImage.getSubimage(0, function.reversed() ? 0 : sourceSize - visibleSize,
									sourceImage.getWidth(), visibleSize);
					// Each frame gets its own path, so bar.png frame 3 becomes bar_3.png.
					String stepPath = texturePath.replace(".png", "_" + frame + ".png");
					glyphs.add(bakeTexture(folderName, holderKey, element, textureLayer, providers, globalOffset, stepPath, clipped));
				}
				this.registry.registerTextureSteps(folderName, holderKey, element.getKey(), textureLayer.getKey(), texturePath, glyphs, function);
			}
		} else if (function != null) {
			List<PackRegistry.GlyphInfo> steps = new ArrayList<>();
			// Step files arrive in ascending numeric order, and their pack paths are relative to
			// the textures folder with forward slashes.
			for (File stepFile : findStepFiles(texturePath)) {
				BufferedImage sourceImage = readImage(stepFile);
				String packPath = new File(plugin.getDataFolder(), "textures").toPath()
						.relativize(stepFile.toPath()).toString().replace('\\', '/');
				steps.add(bakeTexture(folderName, holderKey, element, textureLayer, providers, globalOffset, packPath, sourceImage));
			}
			// Nothing is registered when no step file exists.
			if (!steps.isEmpty()) {
				this.registry.registerTextureSteps(folderName, holderKey, element.getKey(), textureLayer.getKey(), texturePath, steps, function);
			}
		}
	}

	/**
	 * Images no larger than 240 in both dimensions become one tile. Larger ones are cut into
	 * 240-pixel tiles, fully transparent tiles are skipped, and each tile is shifted by its pixel
	 * origin, converted to layout units using the layer's resolution and scale.
	 */
	private PackRegistry.GlyphInfo bakeTexture(String folderName, String holderKey, HudElement element, TextureLayer textureLayer,
							   JsonArray providers, OffsetPosition globalOffset, String texturePath, BufferedImage sourceImage)
			throws IOException {
		final int resolution = textureLayer.getResolution();
		final int maxTextureSize = 240;
		final String fontKey = fontKeyForTextures(folderName, holderKey);
		final ScreenPosition position = element.getScreenPosition().mergeOffset(globalOffset, textureLayer.getOffset());

		if (sourceImage.getWidth() <= maxTextureSize && sourceImage.getHeight() <= maxTextureSize) {
			return bakeTile(fontKey, textureLayer, providers, position, texturePath, sourceImage);
		}

		List<PackRegistry.GlyphInfo> parts = new ArrayList<>();
		// Rightmost column holding any non-transparent pixel, or -1 when the whole image is
		// transparent.
		int maxVisibleX = -1;
		for (int y = 0; y < sourceImage.getHeight(); y++) {
			for (int x = 0; x < sourceImage.getWidth(); x++) {
				// Alpha is the top byte of the ARGB value.
				if ((sourceImage.getRGB(x, y) >>> 24) != 0) {
					maxVisibleX = Math.max(maxVisibleX, x);
				}
			}
		}

		for (int y = 0; y < sourceImage.getHeight(); y += maxTextureSize) {
			for (int x = 0; x < sourceImage.getWidth(); x += maxTextureSize) {
				int tileWidth = Math.min(maxTextureSize, sourceImage.getWidth() - x);
				int tileHeight = Math.min(maxTextureSize, sourceImage.getHeight() - y);
				BufferedImage tileImage = sourceImage.getSubimage(x, y, tileWidth, tileHeight);

				boolean hasPixels = false;
				for (int tileY = 0; tileY < tileImage.getHeight() && !hasPixels; tileY++) {
					for (int tileX = 0; tileX < tileImage.getWidth(); tileX++) {
						if ((tileImage.getRGB(tileX, tileY) >>> 24) != 0) {
							hasPixels = true;
							break;
						}
					}
				}
				if (!hasPixels) {
					continue;
				}

				// For example, with resolution 2 and scale x 1.0, a tile at x 240 is offset 120
				// further right.
				OffsetPosition tileOffset = position.getOffset();
				ScreenPosition tilePosition = new ScreenPosition(
						position.getRelativeX(),
						position.getRelativeY(),
						new OffsetPosition(
								tileOffset.getX() + (int) Math.round(((double) x / resolution) * textureLayer.getScale().getX()),
								tileOffset.getY() + (int) Math.round(((double) y / resolution) * textureLayer.getScale().getY()),
								tileOffset.getZ()
						)
				);
				// Tile paths get a _tile_x_y suffix so each tile is a distinct file, so big.png
				// becomes big_tile_240_0.png.
				parts.add(bakeTile(fontKey, textureLayer, providers, tilePosition,
						texturePath.replace(".png", "_tile_" + x + "_" + y + ".png"), tileImage));
			}
		}
		// The first number is the full width in layout units; the second is the visible width
		// rounded plus one. For example, resolution 2 with last visible column 199 gives (int)(0.5
		// + 100) + 1 = 101, and a fully transparent image gives 1.
		return new PackRegistry.GlyphInfo(parts, sourceImage.getWidth() / resolution,
				(int) (0.5F + (float) (maxVisibleX + 1) / resolution) + 1);
	}

	/**
	 * Registers the tile's position to get its ascent, then returns the cached glyph if this font,
	 * region, ascent, height and advance were seen before. Otherwise it assigns the next
	 * character, appends a bitmap provider and writes the PNG unless that exact region already
	 * sits at the output path.
	 */
	private PackRegistry.GlyphInfo bakeTile(String fontKey, TextureLayer textureLayer, JsonArray providers,
					ScreenPosition position, String texturePath, BufferedImage sourceImage) throws IOException {
		int ascent = this.positions.addThenGetAscent(ShaderInfo.position(position).layer(textureLayer).build());
		// Height is at least 1, so resolution 2 with a 1-pixel-tall image gives 1 instead of 0;
		// the advance can still be 0 for images narrower than the resolution.
		int height = Math.max(1, sourceImage.getHeight() / textureLayer.getResolution());
		int advance = sourceImage.getWidth() / textureLayer.getResolution();
		ImageRegion image = ImageRegion.of(sourceImage);
		// The family strips an optional tile suffix and .png, then a trailing _number, so bar.png,
		// bar_3.png and bar_tile_0_240.png all map to bar.
		String textureKey = texturePath.replaceFirst("(?:_tile_\\d+_\\d+)?\\.png$", "").replaceFirst("_\\d+$", "");
		TextureRegion textureRegion = new TextureRegion(textureKey, image);
		TileKey key = new TileKey(fontKey, textureRegion, ascent, height, advance);
		PackRegistry.GlyphInfo cached = this.tileGlyphs.get(key);
		if (cached != null) {
			return cached;
		}
		// Reuses the first output path recorded for this region, so identical pixels within a
		// family are written once.
		String existingTexture = this.textureRegions.putIfAbsent(textureRegion, texturePath);
		if (existingTexture != null) {
			texturePath = existingTexture;
		}
		// Characters are consumed only for new glyphs, never for cache hits.
		char character = this.nextTextureChar++;

		JsonObject bitmap = new JsonObject();
		bitmap.addProperty("type", "bitmap");
		// The file is resolved relative to the namespace's textures folder, which matches
		// textureDirectory.
		bitmap.addProperty("file", "enorialshud:font/" + texturePath);
		bitmap.addProperty("height", height);
		bitmap.addProperty("ascent", ascent);
		JsonArray chars = new JsonArray();
		chars.add(String.valueOf(character));
		bitmap.add("chars", chars);
		providers.add(bitmap);

		File outputFile = new File(this.textureDirectory, texturePath);
		// Skips rewriting when this same region was already written to this path.
		if (!image.equals(this.writtenTextures.get(outputFile.toPath()))) {
			Files.createDirectories(outputFile.getParentFile().toPath());
			ImageIO.write(sourceImage, "png", outputFile);
			this.writtenTextures.put(outputFile.toPath(), image);
		}

		PackRegistry.GlyphInfo info = new PackRegistry.GlyphInfo(character, fontKey, advance);
		this.tileGlyphs.put(key, info);
		return info;
	}

	/**
	 * Unknown fonts are registered by name with no file written: a namespaced name is used as
	 * given, and anything else falls back to minecraft:default. Known fonts get their own JSON,
	 * with providers built from the ascent of the text layer's shader position, plus copies of
	 * their referenced textures.
	 */
	private void addTextLayer(String folderName, String holderKey, HudElement element, TextLayer textLayer, OffsetPosition globalOffset) throws IOException {
		String fontName = textLayer.getFont();
		PackFont font = plugin.fonts().get(fontName);
		if (font == null && fontName.contains(":")) {
			this.registry.registerText(folderName, holderKey, element.getKey(), textLayer.getKey(), fontName);
			return;
		}
		if (font == null) {
			this.registry.registerText(folderName, holderKey, element.getKey(), textLayer.getKey(), "minecraft:default");
			return;
		}

		ScreenPosition position = element.getScreenPosition().mergeOffset(globalOffset, textLayer.getOffset());
		int ascent = this.positions.addThenGetAscent(ShaderInfo.position(position).layer(textLayer).build());
		JsonObject fontJson = new JsonObject();
		JsonArray providers = new JsonArray();
		for (JsonObject provider : font.buildProviders(ascent)) {
			providers.add(provider);
		}
		fontJson.add("providers", providers);

		// Popups name the folder by element key and other holders by the element's asset key. For
		// example, folder layout, holder main, asset bars and layer name give
		// layout/main/fonts/bars/name.json.
		String fontJsonPath = folderName + "/" + holderKey + "/fonts/" + ("popup".equals(folderName) ? element.getKey() : element.getAsset().getKey()) + "/" + textLayer.getKey() + ".json";
		File fontJsonFile = new File(this.fontDirectory, fontJsonPath);
		Files.createDirectories(fontJsonFile.getParentFile().toPath());
		writeJson(fontJsonFile, fontJson);

		for (File texture : font.getReferencedTextures(plugin.getDataFolder())) {
			if (!texture.exists()) {
				continue;
			}

			// The path relative to the textures folder is found by stripping that folder's
			// absolute prefix, so copies mirror the source layout.
			String relative = texture.getAbsolutePath().replace(plugin.getDataFolder().getAbsolutePath() + File.separator + "textures" + File.separator, "");
			File destination = new File(this.textureDirectory, relative);
			// Copies only if this destination has not already received this source during the
			// build.
			if (!texture.toPath().equals(this.writtenTextures.get(destination.toPath()))) {
				Files.createDirectories(destination.getParentFile().toPath());
				Files.copy(texture.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
				this.writtenTextures.put(destination.toPath(), texture.toPath());
			}
		}

		// The registered font id is the JSON path without .json, under the enorialshud namespace.
		this.registry.registerText(folderName, holderKey, element.getKey(), textLayer.getKey(), "enorialshud:" + fontJsonPath.replace(".json", ""));
	}

	/**
	 * Finds name_N.png siblings of name.png under the textures folder and returns them ordered by
	 * N. Non-numeric suffixes are skipped, and numbers that parse equal, like _1 and _01, keep
	 * only one file. Null, empty or non-png paths and a missing folder give an empty list.
	 */
	private List<File> findStepFiles(String texturePath) {
		List<File> files = new ArrayList<>();
		if (texturePath == null || texturePath.isEmpty()) {
			return files;
		}
		File textureRoot = new File(plugin.getDataFolder(), "textures");
		File base = new File(texturePath);
		// A bare file name resolves directly under the textures folder.
		File parent = base.getParentFile() == null ? textureRoot : new File(textureRoot, base.getParent());
		String fileName = base.getName();
		if (!fileName.endsWith(".png")) {
			return files;
		}
		String baseName = fileName.substring(0, fileName.length() - 4);
		if (!parent.exists() || !parent.isDirectory()) {
			return files;
		}

		File[] matches = parent.listFiles((dir, name) -> name.startsWith(baseName + "_") && name.endsWith(".png"));
		if (matches == null || matches.length == 0) {
			return files;
		}

		TreeMap<Integer, File> sorted = new TreeMap<>();
		for (File match : matches) {
			String name = match.getName();
			// For example, bar_12.png with base bar gives suffix 12.
			String suffix = name.substring((baseName + "_").length(), name.length() - 4);
			try {
				int index = Integer.parseInt(suffix);
				sorted.put(index, match);
			} catch (NumberFormatException ignored) {
				// skip files with non-numeric suffixes
			}
		}
		files.addAll(sorted.values());
		return files;
	}

	/**
	 * Creates the parent folders and writes pretty-printed UTF-8 JSON, replacing any existing
	 * file.
	 */
	private void writeJson(File file, JsonObject json) throws IOException {
		Files.createDirectories(file.getParentFile().toPath());
		try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			gson.toJson(json, writer);
		}
	}

	/**
	 * Font id shared by every texture glyph of one holder, such as
	 * enorialshud:layout/main/textures, matching that holder's textures.json path.
	 */
	private String fontKeyForTextures(String folderName, String holderKey) {
		return "enorialshud:" + folderName + "/" + holderKey + "/textures";
	}

	/**
	 * Line endings become \n and each line, including the last, ends with one; an empty file gives
	 * an empty string.
	 */
	private String readAll(File file) throws IOException {
		StringBuilder builder = new StringBuilder();
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
		}
		return builder.toString();
	}

	/**
	 * Overwrites the file with the content as UTF-8.
	 */
	private void writeAll(File file, String content) throws IOException {
		try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			writer.write(content);
		}
	}
}
