/*
 * Registers the /map command tree with Brigadier and carries out each branch: per-player display
 * settings (position, size, shape, danger ring, fog), three preset slots, custom markers, timed
 * POIs, the fullscreen map, a resource pack build and the main menu. Most handlers look up the
 * player's Minimap through the plugin and fail when it is null. They then change it, push the
 * change with respawn and/or update, and persist it through save. Branches built with runFor act
 * on the sender alone, or on a selector "targets" argument that only admins can see. They return
 * how many players the action succeeded for. isSystemMarkerName keeps reserved layer names out of
 * marker creation, editing, renaming, removal and suggestions.
 */
package sk.dalsalio.minimap.command;

import com.google.common.collect.ImmutableList;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandExceptionType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import net.minecraft.commands.CommandListenerWrapper;
import net.minecraft.commands.arguments.ArgumentEntity;
import net.minecraft.commands.arguments.coordinates.ArgumentVec3;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.ChatComponentText;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

import sk.dalsalio.hud.access.HudAccess;
import sk.dalsalio.minimap.DalsalioMinimap;
import sk.dalsalio.minimap.config.Config;
import sk.dalsalio.minimap.listener.MinimapListener;
import sk.dalsalio.minimap.map.Minimap;
import sk.dalsalio.minimap.map.MinimapLayer;
import sk.dalsalio.minimap.map.MinimapPreset;
import sk.dalsalio.minimap.map.MinimapScreenPosition;
import sk.dalsalio.minimap.map.MinimapShape;
import sk.dalsalio.minimap.map.MinimapSize;
import sk.dalsalio.minimap.map.SecondaryMinimapLayer;
import sk.dalsalio.minimap.map.fullscreen.FullscreenMinimap;
import sk.dalsalio.minimap.map.icon.MinimapIcon;
import sk.dalsalio.minimap.map.icon.provider.MinimapIconProvider;
import sk.dalsalio.minimap.map.marker.MarkerCategory;
import sk.dalsalio.minimap.map.marker.MarkerLimits;
import sk.dalsalio.minimap.map.marker.MarkerMinimapLayer;
import sk.dalsalio.minimap.map.renderer.MinimapIconRenderer;
import sk.dalsalio.minimap.menu.EnomapMenuListener;
import sk.dalsalio.minimap.storage.MinimapPlayerDatabase;

/**
 * Brigadier front end for the minimap feature; it keeps no state of its own and reaches storage,
 * listeners and packets through getPlugin().
 */
public class MinimapCommand extends BrigadierCommand {

	public MinimapCommand(DalsalioMinimap plugin) {
		super(plugin);
	}

	@Override
	public void register(CommandDispatcher<CommandListenerWrapper> dispatcher) {
		LiteralArgumentBuilder<CommandListenerWrapper> root =
				net.minecraft.commands.CommandDispatcher.a("map")
						.requires(source -> access(source, "dalsalio.minimap.use"))
						.executes(this::openMenu);
		root.then(runFor(net.minecraft.commands.CommandDispatcher.a("enable"), this::enable));
		root.then(runFor(net.minecraft.commands.CommandDispatcher.a("disable"), this::disable));
		LiteralArgumentBuilder<CommandListenerWrapper> position = net.minecraft.commands.CommandDispatcher.a("position");
		// Each constant becomes its own literal whose lambda captures that constant; a constant
		// named A_B would be typed as a_b.
		for (MinimapScreenPosition value : MinimapScreenPosition.values())
			position.then(net.minecraft.commands.CommandDispatcher.a(value.name().toLowerCase(Locale.ROOT)).executes(ctx -> position(ctx, value)));
		root.then(position);
		LiteralArgumentBuilder<CommandListenerWrapper> size = net.minecraft.commands.CommandDispatcher.a("size");
		for (MinimapSize value : MinimapSize.values())
			size.then(net.minecraft.commands.CommandDispatcher.a(value.name().toLowerCase(Locale.ROOT)).executes(ctx -> size(ctx, value)));
		root.then(size);
		LiteralArgumentBuilder<CommandListenerWrapper> shape = net.minecraft.commands.CommandDispatcher.a("shape");
		for (MinimapShape value : MinimapShape.values())
			shape.then(net.minecraft.commands.CommandDispatcher.a(value.name().toLowerCase(Locale.ROOT)).executes(ctx -> shape(ctx, value)));
		root.then(shape);
		root.then(net.minecraft.commands.CommandDispatcher.a("danger")
				.then(net.minecraft.commands.CommandDispatcher.a("on").executes(ctx -> setDangerRing(ctx, true)))
				.then(net.minecraft.commands.CommandDispatcher.a("off").executes(ctx -> setDangerRing(ctx, false)))
				.then(net.minecraft.commands.CommandDispatcher.a("toggle").executes(this::toggleDangerRing)));
		root.then(net.minecraft.commands.CommandDispatcher.a("fog")
				.then(net.minecraft.commands.CommandDispatcher.a("on").executes(ctx -> setFogStyling(ctx, true)))
				.then(net.minecraft.commands.CommandDispatcher.a("off").executes(ctx -> setFogStyling(ctx, false)))
				.then(net.minecraft.commands.CommandDispatcher.a("toggle").executes(this::toggleFogStyling)));
		// The slot argument is bounded to 1..3 here; the handlers subtract 1, so slots are stored
		// at indices 0..2.
		root.then(net.minecraft.commands.CommandDispatcher.a("preset")
				.then(net.minecraft.commands.CommandDispatcher.a("slot", IntegerArgumentType.integer(1, 3))
						.then(net.minecraft.commands.CommandDispatcher.a("save").executes(this::savePreset))
						.then(net.minecraft.commands.CommandDispatcher.a("load").executes(this::loadPreset))));
		// This permission guards the whole marker subtree, so the fullscreen branch attached under
		// it needs this node as well as its own.
		LiteralArgumentBuilder<CommandListenerWrapper> marker = net.minecraft.commands.CommandDispatcher.a("marker")
				.requires(source -> access(source, "dalsalio.minimap.markers.use"));
		marker.then(net.minecraft.commands.CommandDispatcher.a("add").then(net.minecraft.commands.CommandDispatcher.a("name", StringArgumentType.string())
				.then(runFor(iconArgument(), this::addMarker))));
		// Shared head for "marker set <name> ...": the name argument carries marker suggestions
		// and each following child picks which property changes.
		RequiredArgumentBuilder<CommandListenerWrapper, String> set = net.minecraft.commands.CommandDispatcher.a("name", StringArgumentType.string())
				.suggests(this::suggestMarkers);
		// a literal and an argument of the same name merge into one node, so the direct form's argument has its own name
		set.then(runFor(net.minecraft.commands.CommandDispatcher.a("new_icon", StringArgumentType.string()).suggests(this::suggestIcons), (ctx, targets) -> changeMarkerIcon(ctx, targets, "new_icon")));
		set.then(net.minecraft.commands.CommandDispatcher.a("icon").then(runFor(iconArgument(), (ctx, targets) -> changeMarkerIcon(ctx, targets, "icon"))));
		// Distance is bounded to 1..50,000 blocks; "off" and "reset" are two spellings of the same
		// clear action.
		set.then(net.minecraft.commands.CommandDispatcher.a("range")
				.then(runFor(net.minecraft.commands.CommandDispatcher.a("distance", IntegerArgumentType.integer(1, 50_000)), this::setMarkerRange))
				.then(runFor(net.minecraft.commands.CommandDispatcher.a("off"), this::clearMarkerRange))
				.then(runFor(net.minecraft.commands.CommandDispatcher.a("reset"), this::clearMarkerRange)));
		// word() rather than string() means a category is a single unquoted token, which matches
		// the lowercase enum names suggested for it.
		set.then(net.minecraft.commands.CommandDispatcher.a("category").then(runFor(net.minecraft.commands.CommandDispatcher.a("category", StringArgumentType.word())
				.suggests(this::suggestMarkerCategories), this::setMarkerCategory)));
		// "set <name> name <new_name>" and "rename <name> <new_name>" both end in renameMarker,
		// and both read the arguments "name" and "new_name".
		set.then(net.minecraft.commands.CommandDispatcher.a("name").then(runFor(net.minecraft.commands.CommandDispatcher.a("new_name", StringArgumentType.string()), this::renameMarker)));
		marker.then(net.minecraft.commands.CommandDispatcher.a("set").then(set));
		marker.then(net.minecraft.commands.CommandDispatcher.a("rename").then(net.minecraft.commands.CommandDispatcher.a("name", StringArgumentType.string())
				.suggests(this::suggestMarkers)
				.then(runFor(net.minecraft.commands.CommandDispatcher.a("new_name", StringArgumentType.string()), this::renameMarker))));
		marker.then(net.minecraft.commands.CommandDispatcher.a("remove").then(runFor(net.minecraft.commands.CommandDispatcher.a("name", StringArgumentType.string())
				.suggests(this::suggestMarkers), this::removeMarker)));
		marker.then(fullscreenArgument());
		// Not wrapped in runFor, so this form has no targets argument and always places the marker
		// for the sender at the given coordinates.
		marker.then(net.minecraft.commands.CommandDispatcher.a("at").then(net.minecraft.commands.CommandDispatcher.a("name", StringArgumentType.string())
				.then(iconArgument().then(net.minecraft.commands.CommandDispatcher.a("coordinates", ArgumentVec3.a())
						.executes(this::addMarkerAt)))));
		root.then(marker);
		// The minutes argument tops out at 10,080, which is 7 × 24 × 60, one week.
		root.then(net.minecraft.commands.CommandDispatcher.a("poi")
				.requires(source -> access(source, "dalsalio.minimap.markers.use"))
				.then(net.minecraft.commands.CommandDispatcher.a("add").then(net.minecraft.commands.CommandDispatcher.a("name", StringArgumentType.string())
						.then(iconArgument().then(runFor(net.minecraft.commands.CommandDispatcher.a("minutes", IntegerArgumentType.integer(1, 10_080)),
								this::addTimedMarker))))));
		root.then(net.minecraft.commands.CommandDispatcher.a("resourcepack")
				.requires(source -> access(source, "dalsalio.hud.admin"))
				.then(net.minecraft.commands.CommandDispatcher.a("build").executes(this::buildResourcePack)));
		root.then(fullscreenArgument());
		// Brigadier builds the node tree from the builder at registration, so every branch must be
		// attached before this call.
		dispatcher.register(root);
	}

	/**
	 * Asks the plugin's owner to queue an immediate pack build and reports success right away; the
	 * result of the build is not awaited.
	 */
	private int buildResourcePack(CommandContext<CommandListenerWrapper> ctx) {
		getPlugin().owner().packs().requestBuildImmediate();
		sendSuccess(ctx.getSource(), "HUD resource pack build queued (includes the minimap).");
		return 1;
	}

	private int enable(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> targets) throws CommandSyntaxException { return setMapEnabled(ctx, targets, true); }
	private int disable(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> targets) throws CommandSyntaxException { return setMapEnabled(ctx, targets, false); }

	/**
	 * Unlike size, shape and the toggles, a position change is only pushed with update, without a
	 * respawn first.
	 */
	private int position(CommandContext<CommandListenerWrapper> ctx, MinimapScreenPosition position) throws CommandSyntaxException {
		EntityPlayer player = ctx.getSource().h();
		Minimap minimap = getPlugin().getPlayerMinimap(player.getBukkitEntity());
		if (minimap == null)
			throw new SimpleCommandExceptionType(new ChatComponentText("Minimap is disabled")).create();
		minimap.screenPosition(position);
		minimap.update(getPlugin());
		if (save(minimap))
			return 1;
		throw new SimpleCommandExceptionType(new ChatComponentText("Unable to save player data, see console for error")).create();
	}

	/**
	 * The order is set, respawn, update, save. If save fails the new size is already live for the
	 * player, so only persistence is missing when the error is thrown.
	 */
	private int size(CommandContext<CommandListenerWrapper> ctx, MinimapSize size) throws CommandSyntaxException {
		Player player = ctx.getSource().h().getBukkitEntity();
		Minimap minimap = getPlugin().getPlayerMinimap(player);
		if (minimap == null)
			throw new CommandSyntaxException(new CommandExceptionType() {
			}, () -> "Minimap is disabled");
		minimap.size(size);
		minimap.respawn(getPlugin());
		minimap.update(getPlugin());
		if (save(minimap))
			return 1;
		throw new CommandSyntaxException(new CommandExceptionType() {
		}, () -> "Unable to save player data, see console for error");
	}

	private int shape(CommandContext<CommandListenerWrapper> ctx, MinimapShape shape) throws CommandSyntaxException {
		Player player = ctx.getSource().h().getBukkitEntity();
		Minimap minimap = getPlugin().getPlayerMinimap(player);
		if (minimap == null)
			throw new CommandSyntaxException(new CommandExceptionType() {
			}, () -> "Minimap is disabled");
		minimap.shape(shape);
		minimap.respawn(getPlugin());
		minimap.update(getPlugin());
		if (save(minimap))
			return 1;
		throw new CommandSyntaxException(new CommandExceptionType() {
		}, () -> "Unable to save player data, see console for error");
	}

	private int setDangerRing(CommandContext<CommandListenerWrapper> ctx, boolean enabled) throws CommandSyntaxException {
		Player player = ctx.getSource().h().getBukkitEntity();
		Minimap minimap = getPlugin().getPlayerMinimap(player);
		if (minimap == null)
			throw new CommandSyntaxException(new CommandExceptionType() {
			}, () -> "Minimap is disabled");
		minimap.dangerRingEnabled(enabled);
		minimap.respawn(getPlugin());
		minimap.update(getPlugin());
		if (save(minimap))
			return 1;
		throw new CommandSyntaxException(new CommandExceptionType() {
		}, () -> "Unable to save player data, see console for error");
	}

	/**
	 * Reads the current flag and stores its inverse, so repeated toggles alternate; the rest
	 * matches setDangerRing.
	 */
	private int toggleDangerRing(CommandContext<CommandListenerWrapper> ctx) throws CommandSyntaxException {
		Player player = ctx.getSource().h().getBukkitEntity();
		Minimap minimap = getPlugin().getPlayerMinimap(player);
		if (minimap == null)
			throw new CommandSyntaxException(new CommandExceptionType() {
			}, () -> "Minimap is disabled");
		minimap.dangerRingEnabled(!minimap.dangerRingEnabled());
		minimap.respawn(getPlugin());
		minimap.update(getPlugin());
		if (save(minimap))
			return 1;
		throw new CommandSyntaxException(new CommandExceptionType() {
		}, () -> "Unable to save player data, see console for error");
	}

	private int setFogStyling(CommandContext<CommandListenerWrapper> ctx, boolean enabled) throws CommandSyntaxException {
		Player player = ctx.getSource().h().getBukkitEntity();
		Minimap minimap = getPlugin().getPlayerMinimap(player);
		if (minimap == null)
			throw new CommandSyntaxException(new CommandExceptionType() {
			}, () -> "Minimap is disabled");
		minimap.fogStylingEnabled(enabled);
		minimap.respawn(getPlugin());
		minimap.update(getPlugin());
		if (save(minimap))
			return 1;
		throw new CommandSyntaxException(new CommandExceptionType() {
		}, () -> "Unable to save player data, see console for error");
	}

	private int toggleFogStyling(CommandContext<CommandListenerWrapper> ctx) throws CommandSyntaxException {
		Player player = ctx.getSource().h().getBukkitEntity();
		Minimap minimap = getPlugin().getPlayerMinimap(player);
		if (minimap == null)
			throw new CommandSyntaxException(new CommandExceptionType() {
			}, () -> "Minimap is disabled");
		minimap.fogStylingEnabled(!minimap.fogStylingEnabled());
		minimap.respawn(getPlugin());
		minimap.update(getPlugin());
		if (save(minimap))
			return 1;
		throw new CommandSyntaxException(new CommandExceptionType() {
		}, () -> "Unable to save player data, see console for error");
	}

	/**
	 * Stores a snapshot of the current settings. For example, "preset 2 save" writes index 1.
	 * Nothing visible changes, so there is no respawn or update.
	 */
	private int savePreset(CommandContext<CommandListenerWrapper> ctx) throws CommandSyntaxException {
		Player player = ctx.getSource().h().getBukkitEntity();
		int slot = IntegerArgumentType.getInteger(ctx, "slot") - 1;
		Minimap minimap = getPlugin().getPlayerMinimap(player);
		if (minimap == null)
			throw new CommandSyntaxException(new CommandExceptionType() {
			}, () -> "Minimap is disabled");
		minimap.preset(slot, MinimapPreset.capture(minimap));
		if (save(minimap))
			return 1;
		throw new CommandSyntaxException(new CommandExceptionType() {
		}, () -> "Unable to save player data, see console for error");
	}

	/**
	 * An unused slot yields null and fails with "Preset is empty" before anything changes;
	 * otherwise the preset is applied, redrawn and saved.
	 */
	private int loadPreset(CommandContext<CommandListenerWrapper> ctx) throws CommandSyntaxException {
		Player player = ctx.getSource().h().getBukkitEntity();
		int slot = IntegerArgumentType.getInteger(ctx, "slot") - 1;
		Minimap minimap = getPlugin().getPlayerMinimap(player);
		if (minimap == null)
			throw new CommandSyntaxException(new CommandExceptionType() {
			}, () -> "Minimap is disabled");
		MinimapPreset preset = minimap.preset(slot);
		if (preset == null)
			throw new CommandSyntaxException(new CommandExceptionType() {
			}, () -> "Preset is empty");
		preset.apply(minimap);
		minimap.respawn(getPlugin());
		minimap.update(getPlugin());
		if (save(minimap))
			return 1;
		throw new CommandSyntaxException(new CommandExceptionType() {
		}, () -> "Unable to save player data, see console for error");
	}

	/**
	 * Only generic icon keys are offered, matched case-sensitively against the text typed so far.
	 */
	private CompletableFuture<Suggestions> suggestIcons(CommandContext<CommandListenerWrapper> ctx, SuggestionsBuilder suggestionsBuilder) {
		String prefix = suggestionsBuilder.getRemaining();
		for (String key : getPlugin().iconProvider().genericIconKeys())
			if (key.startsWith(prefix))
				suggestionsBuilder.suggest(key);
		return suggestionsBuilder.buildFuture();
	}

	private CompletableFuture<Suggestions> suggestMarkers(CommandContext<CommandListenerWrapper> ctx, SuggestionsBuilder builder) {
		// Suggestions may be requested by a non-player source such as the console; the pattern
		// match turns that into no suggestions instead of a failure.
		EntityPlayer player = ctx.getSource().getEntity() instanceof EntityPlayer entityPlayer ? entityPlayer : null;
		Minimap minimap = player == null ? null : getPlugin().getPlayerMinimap(player.getBukkitEntity());
		if (minimap != null)
			for (String key : minimap.secondaryLayers().keySet()) {
				// Reserved layers are hidden so players are never offered names that every marker
				// command would reject.
				if (isSystemMarkerName(key) || !key.startsWith(builder.getRemaining()))
					continue;
				// names containing spaces must be quoted to parse as a single string argument
				builder.suggest(key.indexOf(' ') < 0 ? key : "\"" + key + "\"");
			}
		return builder.buildFuture();
	}

	/**
	 * Both the typed text and the constant names are lowercased with the English locale, so "GEN"
	 * and "gen" match the same categories.
	 */
	private CompletableFuture<Suggestions> suggestMarkerCategories(CommandContext<CommandListenerWrapper> ctx, SuggestionsBuilder builder) {
		for (MarkerCategory category : MarkerCategory.values()) {
			String key = category.name().toLowerCase(Locale.ENGLISH);
			if (key.startsWith(builder.getRemaining().toLowerCase(Locale.ENGLISH)))
				builder.suggest(key);
		}
		return builder.buildFuture();
	}

	/**
	 * Special icon keys are refused even if the provider knows them, and any name for which
	 * getIcon returns null also fails. The thrown exception ends the whole command.
	 */
	private MinimapIcon minimapIcon(String name) throws CommandSyntaxException {
		MinimapIconProvider provider = getPlugin().iconProvider();
		MinimapIcon icon = provider.specialIconKeys().contains(name) ? null : provider.getIcon(name);
		if (icon == null)
			throw new SimpleCommandExceptionType(new ChatComponentText("Invalid icon.")).create();
		return icon;
	}

	/**
	 * Checks run in a fixed order: disabled map, reserved name, unknown name. The first that
	 * applies is reported with the target's name and false is returned; otherwise the action gets
	 * the existing layer and the result of persistMarker is returned.
	 */
	private boolean modifyMarker(CommandListenerWrapper source, Player target, String markerName, BiConsumer<Minimap, SecondaryMinimapLayer> action) throws CommandSyntaxException {
		Minimap minimap = getPlugin().getPlayerMinimap(target);
		String error = minimap == null ? "Minimap is disabled"
				: isSystemMarkerName(markerName) ? "This marker cannot be modified"
				: !minimap.secondaryLayers().containsKey(markerName) ? "There is no such marker" : null;
		if (error != null) return markerFailure(source, target, error);

		action.accept(minimap, minimap.secondaryLayers().get(markerName));
		return persistMarker(source, minimap);
	}

	/**
	 * The argument parameter names the node that holds the icon: "new_icon" for the direct form,
	 * "icon" after the icon literal. The icon is resolved before the loop, so an invalid icon
	 * changes no target.
	 */
	private int changeMarkerIcon(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> targets, String argument) throws CommandSyntaxException {
		MinimapIcon icon = minimapIcon(StringArgumentType.getString(ctx, argument));
		String markerName = StringArgumentType.getString(ctx, "name");
		int result = 0;
		for (EntityPlayer target : targets) {
			if (modifyMarker(ctx.getSource(), target.getBukkitEntity(), markerName, (minimap, layer) -> layer.setRenderer(new MinimapIconRenderer(icon)))) {
				result++;
				sendSuccess(ctx.getSource(), target.getBukkitEntity().getName() + ": Updated icon for '" + markerName + "'");
			}
		}
		return result;
	}

	/**
	 * Like modifyMarker, but only MarkerMinimapLayer entries qualify. A missing name, or a layer
	 * of another type, both give "There is no such custom marker". Here persistence happens inline
	 * instead of through persistMarker.
	 */
	private boolean modifyCustomMarkerLayer(CommandListenerWrapper source, Player target, String markerName,
	                                        BiConsumer<Minimap, MarkerMinimapLayer> action) throws CommandSyntaxException {
		Minimap minimap = getPlugin().getPlayerMinimap(target);
		if (minimap == null) {
			source.sendFailureMessage(new ChatComponentText(target.getName() + ": Minimap is disabled"));
			return false;
		}
		if (isSystemMarkerName(markerName)) {
			source.sendFailureMessage(new ChatComponentText(target.getName() + ": This marker cannot be modified"));
			return false;
		}
		if (!(minimap.secondaryLayers().get(markerName) instanceof MarkerMinimapLayer markerLayer)) {
			source.sendFailureMessage(new ChatComponentText(target.getName() + ": There is no such custom marker"));
			return false;
		}

		action.accept(minimap, markerLayer);
		minimap.update(getPlugin());
		if (save(minimap))
			return true;
		source.sendFailureMessage(new ChatComponentText(target.getName() + ": Unable to save player data, see console for error"));
		return false;
	}

	/**
	 * Each target is handled on its own; a refusal for one target skips only that target and does
	 * not lower the count for others.
	 */
	private int setMarkerRange(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> targets) throws CommandSyntaxException {
		String markerName = StringArgumentType.getString(ctx, "name");
		int distance = IntegerArgumentType.getInteger(ctx, "distance");
		int result = 0;
		for (EntityPlayer target : targets) {
			Player player = target.getBukkitEntity();
			Minimap minimap = getPlugin().getPlayerMinimap(player);
			// When the map is disabled the limit check is skipped, so the disabled message comes
			// from modifyCustomMarkerLayer instead.
			if (distance <= 0 && minimap != null && !MarkerLimits.canSetUnlimited(minimap, markerName)) {
				ctx.getSource().sendFailureMessage(new ChatComponentText(MarkerLimits.message()));
				continue;
			}
			if (modifyCustomMarkerLayer(ctx.getSource(), player, markerName, (m, layer) -> layer.setMaxVisibleDistance(distance))) {
				result++;
				sendSuccess(ctx.getSource(), player.getName() + ": Marker '" + markerName + "' range set to " + distance + " blocks");
			}
		}
		return result;
	}

	/**
	 * Clearing stores a null distance and is gated by the same MarkerLimits.canSetUnlimited check
	 * that createMarker applies to new markers.
	 */
	private int clearMarkerRange(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> targets) throws CommandSyntaxException {
		String markerName = StringArgumentType.getString(ctx, "name");
		int result = 0;
		for (EntityPlayer target : targets) {
			Player player = target.getBukkitEntity();
			Minimap minimap = getPlugin().getPlayerMinimap(player);
			if (minimap != null && !MarkerLimits.canSetUnlimited(minimap, markerName)) {
				ctx.getSource().sendFailureMessage(new ChatComponentText(MarkerLimits.message()));
				continue;
			}
			if (modifyCustomMarkerLayer(ctx.getSource(), player, markerName, (m, layer) -> layer.setMaxVisibleDistance(null))) {
				result++;
				sendSuccess(ctx.getSource(), player.getName() + ": Marker '" + markerName + "' range cleared");
			}
		}
		return result;
	}

	private int setMarkerCategory(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> targets) throws CommandSyntaxException {
		String markerName = StringArgumentType.getString(ctx, "name");
		// The category is parsed once, before the loop, and shared by every target.
		MarkerCategory category = MarkerCategory.fromString(StringArgumentType.getString(ctx, "category"));
		int result = 0;
		for (EntityPlayer target : targets) {
			Player player = target.getBukkitEntity();
			if (modifyCustomMarkerLayer(ctx.getSource(), player, markerName, (m, layer) -> layer.setCategory(category))) {
				// The menu listener is told only after the change has been saved, so a failed save
				// leaves its view unchanged.
				getPlugin().menuListener().onMarkerCategoryChanged(player.getUniqueId(), markerName, category);
				result++;
				sendSuccess(ctx.getSource(), player.getName() + ": Marker '" + markerName + "' category set to " + category.name());
			}
		}
		return result;
	}

	/**
	 * A reserved new name is refused once for all targets and returns 0. After that, duplicates
	 * are checked per target.
	 */
	private int renameMarker(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> targets) throws CommandSyntaxException {
		String markerName = StringArgumentType.getString(ctx, "name");
		String newMarkerName = StringArgumentType.getString(ctx, "new_name");
		int result = 0;
		if (isSystemMarkerName(newMarkerName)) {
			ctx.getSource().sendFailureMessage(new ChatComponentText("This marker name is unavailable"));
			return 0;
		}
		for (EntityPlayer target : targets) {
			Player player = target.getBukkitEntity();
			Minimap minimap = getPlugin().getPlayerMinimap(player);
			// Renaming a marker to its own name lands here, because the name already exists in the
			// map.
			if (minimap != null && minimap.secondaryLayers().containsKey(newMarkerName)) {
				ctx.getSource().sendFailureMessage(new ChatComponentText(player.getName() + ": Marker with this name already exists"));
				continue;
			}

			if (modifyMarker(ctx.getSource(), player, markerName, (m, layer) -> {
				// Two-argument remove only succeeds while the name still maps to this very layer,
				// and only then is it re-added under the new key.
				if (m.secondaryLayers().remove(markerName, layer)) {
					m.secondaryLayers().put(newMarkerName, layer);
				}
			})) {
				getPlugin().menuListener().onMarkerRenamed(player.getUniqueId(), markerName, newMarkerName);
				result++;
				sendSuccess(ctx.getSource(), player.getName() + ": Marker '" + markerName + "' renamed to '" + newMarkerName + "'");
			}
		}
		return result;
	}

	/**
	 * Each target gets the same name; success messages and the returned count reflect only the
	 * targets that actually changed.
	 */
	private int removeMarker(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> targets) throws CommandSyntaxException {
		String markerName = StringArgumentType.getString(ctx, "name");
		int result = 0;
		for (EntityPlayer target : targets) {
			Player player = target.getBukkitEntity();
			Minimap minimap = getPlugin().getPlayerMinimap(player);
			// death_point is reserved, so it is handled before the reserved-name check. The stored
			// death location is cleared even when the map is disabled, and that still counts as
			// success, without a success message.
			if (markerName.equals("death_point")) {
				try {
					getPlugin().playerDataStorage().clearDeathLocation(player.getUniqueId());
					if (minimap != null)
						minimap.resetDeathPoint(getPlugin());
					result++;
				} catch (SQLException e) {
					// A storage failure here is reported without the target's name and is not
					// counted.
					ctx.getSource().sendFailureMessage(new ChatComponentText("Could not remove death marker."));
				}
				continue;
			}
			String error = minimap == null ? "Minimap is disabled"
					: isSystemMarkerName(markerName) ? "This marker cannot be removed"
					: !minimap.secondaryLayers().containsKey(markerName) ? "There is no such marker" : null;
			if (error != null) {
				markerFailure(ctx.getSource(), player, error);
				continue;
			}

			// The containsKey check above guarantees a layer is returned. It is removed from
			// memory and despawned for the client before saving, so a failed save leaves it gone
			// until the next restore.
			SecondaryMinimapLayer layer = minimap.secondaryLayers().remove(markerName);
			getPlugin().packetSender().despawnLayer(player, layer.getBaseLayer());
			getPlugin().menuListener().onMarkerRemoved(player.getUniqueId(), markerName);
			if (persistMarker(ctx.getSource(), minimap)) {
				result++;
				sendSuccess(ctx.getSource(), player.getName() + ": Marker '" + markerName + "' removed");
			}
		}
		return result;
	}

	/**
	 * A null duration makes a permanent marker, with no expiry.
	 */
	private int addMarker(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> targets) throws CommandSyntaxException {
		return createMarker(ctx, targets, null);
	}

	/**
	 * Any exception, including the bounds error thrown here, is caught and shown as a failure, and
	 * 0 is returned instead of a syntax error.
	 */
	private int addMarkerAt(CommandContext<CommandListenerWrapper> ctx) throws CommandSyntaxException {
		Player player = ctx.getSource().h().getBukkitEntity();
		Vec3D position = ArgumentVec3.a(ctx, "coordinates");
		try {
			// The x and z passed to the Location must each be under 30,000,000 in magnitude. The y
			// must lie in [min height, max height), so a y equal to the world's max height is
			// rejected.
			if (Math.abs(position.b) >= 30_000_000
					|| Math.abs(position.d) >= 30_000_000
					|| position.c < player.getWorld().getMinHeight()
					|| position.c >= player.getWorld().getMaxHeight())
				throw new IllegalArgumentException("Coordinates are outside this world's bounds");
			getPlugin().menuListener().markerWizard().create(player, StringArgumentType.getString(ctx, "name"),
					StringArgumentType.getString(ctx, "icon"), MarkerCategory.GENERAL, false, null, null,
					new Location(player.getWorld(), position.b, position.c, position.d));
			sendSuccess(ctx.getSource(), "Marker created at the specified coordinates");
			return 1;
		} catch (Exception e) {
			ctx.getSource().sendFailureMessage(new ChatComponentText("Could not create marker: " + e.getMessage()));
			return 0;
		}
	}

	/**
	 * Passes the minutes through, so createMarker sets an expiry; for example, 90 minutes expires
	 * at now + 5,400,000 ms.
	 */
	private int addTimedMarker(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> targets) throws CommandSyntaxException {
		return createMarker(ctx, targets, IntegerArgumentType.getInteger(ctx, "minutes"));
	}

	/**
	 * Works as a toggle per target. Opening counts toward the result; closing an already open map
	 * does not, so /map fullscreen on an open map returns 0.
	 */
	private int fullscreen(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> targets) throws CommandSyntaxException {
		int result = 0;
		for (EntityPlayer target : targets) {
			CraftPlayer player = target.getBukkitEntity();
			Minimap embedded = getPlugin().getPlayerMinimap(player);
			if (embedded == null) {
				markerFailure(ctx.getSource(), player, "Minimap is disabled");
				continue;
			}
			MinimapListener listener = getPlugin().minimapListener();
			// an already open fullscreen map is closed instead
			if (getPlugin().getFullscreenMinimap(player) != null) {
				listener.closeFullscreen(player);
				continue;
			}
			// Sneaking while the fullscreen map is open closes it through the same listener call
			// as a second command.
			listener.openFullscreen(FullscreenMinimap.create(getPlugin(), embedded))
					.onSneak(entry -> listener.closeFullscreen(player));
			result++;
		}
		return result;
	}

	/**
	 * Always returns false, so callers can send the message and produce a failed boolean result in
	 * one expression.
	 */
	private boolean markerFailure(CommandListenerWrapper source, Player target, String error) {
		source.sendFailureMessage(new ChatComponentText(target.getName() + ": " + error));
		return false;
	}

	/**
	 * The map is pushed to the client before saving, so the player sees the change even if saving
	 * then fails.
	 */
	private boolean persistMarker(CommandListenerWrapper source, Minimap minimap) {
		minimap.update(getPlugin());
		// On failure the message names the map's holder, which is why callers don't need to pass
		// the target player.
		return save(minimap)
				|| markerFailure(source, minimap.holder(), "Unable to save player data, see console for error");
	}

	/**
	 * Shared by marker add and poi add. Per target, the checks run in this order: disabled map,
	 * name, limit, MarkerLimits. Then a client layer is created, stored, spawned and saved.
	 */
	private int createMarker(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> targets,
	                         Integer minutes) throws CommandSyntaxException {
		String markerName = StringArgumentType.getString(ctx, "name");
		String markerIconName = StringArgumentType.getString(ctx, "icon");
		// One timestamp serves as both creation time and expiry base, so the stored span is
		// exactly the requested number of minutes.
		long now = System.currentTimeMillis();
		Long expiry = minutes == null ? null : now + minutes * 60_000L;
		int result = 0;

		// The configuration is read once per command, so every target in one run uses the same
		// limit and border setting.
		Config.Markers.CustomMarkers customMarkersConfig = Config.instance().markers.customMarkers;
		for (EntityPlayer target : targets) {
			Player player = target.getBukkitEntity();
			Minimap minimap = getPlugin().getPlayerMinimap(player);
			if (minimap == null) {
				markerFailure(ctx.getSource(), player, "Minimap is disabled");
				continue;
			}
			// The icon is resolved per target after the disabled check. An invalid icon throws and
			// ends the command, so targets already handled keep their new markers.
			MinimapIcon icon = minimapIcon(markerIconName);
			int layers = 0;
			// Only non-reserved MarkerMinimapLayer entries count toward the limit. For example,
			// with a limit of 5 and five custom markers, the sixth is refused however many
			// built-in layers exist.
			for (Map.Entry<String, SecondaryMinimapLayer> entry : minimap.secondaryLayers().entrySet())
				if (!isSystemMarkerName(entry.getKey()) && entry.getValue() instanceof MarkerMinimapLayer)
					++layers;
			String error = isSystemMarkerName(markerName) ? "This marker name is unavailable"
					: minimap.secondaryLayers().containsKey(markerName) ? "Marker with this name already exists"
					: layers >= customMarkersConfig.limit ? "You cannot place more than " + customMarkersConfig.limit + " markers." : null;
			if (error != null) {
				markerFailure(ctx.getSource(), player, error);
				continue;
			}
			if (!MarkerLimits.canSetUnlimited(minimap, markerName)) {
				ctx.getSource().sendFailureMessage(new ChatComponentText(MarkerLimits.message()));
				continue;
			}

			Location location = player.getLocation();
			MinimapLayer baseLayer = getPlugin().clientsideMinimapFactory().createMinimapLayer(player.getWorld(), null);
			// The float argument is 0.05 plus 0.01 per secondary layer already present, read
			// before the new layer is added; with three layers it is 0.08.
			MarkerMinimapLayer layer = new MarkerMinimapLayer(baseLayer, new MinimapIconRenderer(icon), true, customMarkersConfig.stickToBorder,
					location.getWorld(), location.getBlockX(), location.getBlockZ(), 0.05f + 0.01f * minimap.secondaryLayers().size(), null,
					MarkerCategory.GENERAL, now, expiry);
			// The layer is stored before it is spawned and saved, so a failed save leaves it
			// visible in memory.
			minimap.secondaryLayers().put(markerName, layer);
			getPlugin().packetSender().spawnLayer(player, baseLayer);
			if (persistMarker(ctx.getSource(), minimap)) {
				result++;
				sendSuccess(ctx.getSource(), player.getName() + ": " + (minutes == null
						? "Marker '" + markerName + "' added with icon '" + markerIconName + "'"
						: "Timed POI '" + markerName + "' added for " + minutes + " minute(s)"));
			}
		}
		return result;
	}

	@FunctionalInterface
	private interface MultiTargetCommand {
		int run(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> players) throws CommandSyntaxException;
	}

	/**
	 * Permission checks go through HudAccess against the Bukkit sender behind the Brigadier
	 * source.
	 */
	private static boolean access(CommandListenerWrapper source, String node) {
		return HudAccess.has(source.getBukkitSender(), node);
	}

	/**
	 * A fresh builder on each call, because the same "icon" argument is attached under several
	 * parents. The handlers read it by that name.
	 */
	private RequiredArgumentBuilder<CommandListenerWrapper, String> iconArgument() {
		return net.minecraft.commands.CommandDispatcher.a("icon", StringArgumentType.string()).suggests(this::suggestIcons);
	}

	/**
	 * Built fresh for each parent, so the root and marker placements are separate nodes; each
	 * needs the fullscreen permission.
	 */
	private LiteralArgumentBuilder<CommandListenerWrapper> fullscreenArgument() {
		return runFor(net.minecraft.commands.CommandDispatcher.a("fullscreen")
				.requires(source -> access(source, "dalsalio.minimap.fullscreen")), this::fullscreen);
	}

	// runs the command for the sender, or for the selected targets when an admin supplies them
	private static <B extends ArgumentBuilder<CommandListenerWrapper, B>> B runFor(B builder, MultiTargetCommand command) {
		// The bare form runs for the sender only, through a one-element list.
		builder.executes(ctx -> command.run(ctx, sourceAsSinglePlayer(ctx)));
		// The targets child inherits the builder's handler, so children already on the builder
		// stay untouched.
		builder.then(targetsExecute(command));
		return builder;
	}

	/**
	 * The requires check hides this node from non-admins, so they can neither complete nor parse a
	 * targets argument. The selected players are passed as the handler's collection.
	 */
	private static RequiredArgumentBuilder<CommandListenerWrapper, EntitySelector> targetsExecute(MultiTargetCommand command) {
		return net.minecraft.commands.CommandDispatcher.a("targets", ArgumentEntity.d())
				.requires(source -> HudAccess.has(source.getBukkitSender(), "dalsalio.hud.admin"))
				.executes(ctx -> command.run(ctx, ArgumentEntity.f(ctx, "targets")));
	}

	/**
	 * Never throws. Each target's failure is logged with its UUID and reported, and only successes
	 * are counted.
	 */
	private int setMapEnabled(CommandContext<CommandListenerWrapper> ctx, Collection<EntityPlayer> targets,
			boolean enabled) {
		int result = 0;
		MinimapPlayerDatabase data = getPlugin().playerDataStorage();
		for (EntityPlayer target : targets) {
			Player player = target.getBukkitEntity();
			try {
				// On enable, the saved flag is set before the map is restored. On disable, the
				// live map is torn down before the flag is stored.
				if (enabled) {
					data.enableMinimap(player);
					data.restore(getPlugin(), player);
				} else {
					getPlugin().minimapListener().disableMinimap(player);
					data.disableMinimap(player);
				}
				result++;
			} catch (Exception e) {
				getPlugin().getLogger().log(Level.WARNING, "Could not update minimap for " + player.getUniqueId(), e);
				markerFailure(ctx.getSource(), player, "Unable to update saved settings; see console");
			}
		}
		return result;
	}

	private static Collection<EntityPlayer> sourceAsSinglePlayer(CommandContext<CommandListenerWrapper> ctx)
			throws CommandSyntaxException {
		// An immutable one-element list, so sender-only runs share the multi-target code path.
		return ImmutableList.of(ctx.getSource().h());
	}

	private static void sendSuccess(CommandListenerWrapper source, String message) {
		source.sendMessage(new ChatComponentText(message), false);
	}

	/**
	 * Catches any Throwable and prints its trace, so callers only see false and point the player
	 * to the console. Owned public markers are restored only after a successful write.
	 */
	private boolean save(Minimap minimap) {
		try {
			getPlugin().playerDataStorage().save(minimap);
			getPlugin().menuListener().restoreOwnedPublicMarkers(minimap);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}

	}

	// names reserved for built-in layers that players may not create, edit or remove
	private static boolean isSystemMarkerName(String markerName) {
		// Exact reserved names come first, then reserved prefixes, then public layer keys. For
		// example "__radar::x" is reserved, but "radar" is not.
		return "player".equals(markerName) || "death_point".equals(markerName) || "__coords__".equals(markerName)
				|| markerName.startsWith("__radar::")
				|| markerName.startsWith("__betonquest::")
				|| markerName.startsWith("__party::")
				|| markerName.startsWith("__external::")
				|| EnomapMenuListener.isPublicLayerKey(markerName);
	}

	/**
	 * Bare /map, with no subcommand, opens the main menu for the sender and always reports
	 * success.
	 */
	private int openMenu(CommandContext<CommandListenerWrapper> ctx) throws CommandSyntaxException {
		CraftPlayer player = ctx.getSource().h().getBukkitEntity();
		getPlugin().menuListener().openMainMenu(player);
		return 1;
	}
}
