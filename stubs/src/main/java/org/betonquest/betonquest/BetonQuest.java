// Stand-in for the BetonQuest 3.x API (org.betonquest.betonquest), written from DalsalioHUD's calls.
package org.betonquest.betonquest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.betonquest.betonquest.api.BetonQuestApi;
import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.common.function.QuestConsumer;
import org.betonquest.betonquest.api.common.function.QuestRunnable;
import org.betonquest.betonquest.api.identifier.ActionIdentifier;
import org.betonquest.betonquest.api.identifier.JournalEntryIdentifier;
import org.betonquest.betonquest.api.identifier.ObjectiveIdentifier;
import org.betonquest.betonquest.api.instruction.Argument;
import org.betonquest.betonquest.api.instruction.Instruction;
import org.betonquest.betonquest.api.integration.IntegrationBuilder;
import org.betonquest.betonquest.api.integration.IntegrationService;
import org.betonquest.betonquest.api.integration.policy.Policy;
import org.betonquest.betonquest.api.profile.OnlineProfile;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.quest.action.PlayerAction;
import org.betonquest.betonquest.api.quest.objective.Objective;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;
import org.betonquest.betonquest.compatibility.npc.citizens.CitizensAdapter;
import org.betonquest.betonquest.conversation.SimpleConvIO;
import org.betonquest.betonquest.kernel.BetonQuestCommand;
import org.betonquest.betonquest.kernel.QuestCore;
import org.betonquest.betonquest.kernel.component.ComponentLoader;
import org.betonquest.betonquest.kernel.registry.feature.ConversationIORegistry;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plug-in. onLoad offers the {@link IntegrationService}; onEnable reads the quest packages, registers the built-in
 * types (tag, journal, objective, folder, compass actions; tag, journal, objective conditions; the location objective; citizens NPCs; the
 * "simple" conversation IO) and runs the integrations' enable; at the end of the server start (first tick) their
 * postEnable. An integration made later runs at once. Disable runs when its plug-in or BetonQuest is disabled.
 */
public class BetonQuest extends JavaPlugin implements IntegrationService {
    private static BetonQuest instance;
    private final List<Integration> integrations = new ArrayList<>();
    private QuestCore core;
    private boolean started;

    private static final class Integration {
        Plugin plugin;
        QuestConsumer<BetonQuestApi> enable;
        QuestConsumer<BetonQuestApi> postEnable;
        QuestRunnable disable;
        boolean enabled;
    }

    public static BetonQuest getInstance() {
        return instance;
    }

    @Override
    public void onLoad() {
        instance = this;
        getServer().getServicesManager().register(IntegrationService.class, this, this, ServicePriority.Normal);
    }

    @Override
    public void onEnable() {
        instance = this;
        core = new QuestCore(this);
        registerBuiltIns();
        new BetonQuestCommand(core).register();
        for (Integration integration : List.copyOf(integrations)) enable(integration);
        Bukkit.getScheduler().runTask(this, () -> {
            started = true;
            for (Integration integration : List.copyOf(integrations)) post(integration);
        });
    }

    @Override
    public void onDisable() {
        for (Integration integration : List.copyOf(integrations)) disable(integration);
        integrations.clear();
        getServer().getOnlinePlayers().forEach(player -> core.unload(core.getProfile(player)));
        started = false;
    }

    public BetonQuestApi getBetonQuestApi() {
        return core;
    }

    public ComponentLoader getComponentLoader() {
        return new ComponentLoader() {
            @Override
            public <T> T get(Class<T> type) {
                if (type == ConversationIORegistry.class) return type.cast(core.ioRegistry());
                throw new IllegalArgumentException("No component " + type.getName());
            }
        };
    }

    // integrations

    @Override
    public IntegrationService withPolicies(Policy... policies) {
        return this;
    }

    @Override
    public IntegrationBuilder builder() {
        Integration integration = new Integration();
        return new IntegrationBuilder() {
            @Override
            public IntegrationBuilder enable(QuestConsumer<BetonQuestApi> enable) {
                integration.enable = enable;
                return this;
            }

            @Override
            public IntegrationBuilder postEnable(QuestConsumer<BetonQuestApi> postEnable) {
                integration.postEnable = postEnable;
                return this;
            }

            @Override
            public IntegrationBuilder disable(QuestRunnable disable) {
                integration.disable = disable;
                return this;
            }

            @Override
            public void integrate(Plugin plugin) {
                integration.plugin = plugin;
                integrations.add(integration);
                if (isEnabled()) BetonQuest.this.enable(integration);
                if (started) BetonQuest.this.post(integration);
            }
        };
    }

    private void enable(Integration integration) {
        if (integration.enabled) return;
        integration.enabled = true;
        getLogger().info("Enabling integration of " + integration.plugin.getName());
        call(integration, integration.enable);
    }

    private void post(Integration integration) {
        if (integration.enabled) call(integration, integration.postEnable);
    }

    /** Runs the integration's disable (its plug-in or BetonQuest is being disabled). */
    public void disable(Plugin plugin) {
        for (Integration integration : List.copyOf(integrations)) {
            if (integration.plugin == plugin) disable(integration);
        }
    }

    private void disable(Integration integration) {
        integrations.remove(integration);
        if (!integration.enabled || integration.disable == null) return;
        integration.enabled = false;
        try {
            integration.disable.run();
        } catch (QuestException | RuntimeException e) {
            getLogger().warning("Disabling the integration of " + integration.plugin.getName() + " failed: " + e.getMessage());
        }
    }

    private void call(Integration integration, QuestConsumer<BetonQuestApi> step) {
        if (step == null) return;
        try {
            step.accept(core);
        } catch (QuestException | RuntimeException e) {
            getLogger().warning("Integration of " + integration.plugin.getName() + " failed: " + e.getMessage());
        }
    }

    // built-in types the project's packages and command templates rely on

    private void registerBuiltIns() {
        core.ioRegistry().register("simple", SimpleConvIO::new);
        core.registerAction("tag", instruction -> {
            boolean add = operation(instruction, "add", "delete", "del", "remove").equals("add");
            List<String> tags = names(instruction).stream().map(tag -> QuestCore.tag(instruction.getPackage(), tag)).toList();
            return profile -> tags.forEach(tag -> { if (add) core.addTag(profile, tag); else core.removeTag(profile, tag); });
        });
        core.registerAction("compass", instruction -> {
            boolean add = operation(instruction, "add", "del", "delete", "remove").equals("add");
            List<String> tags = names(instruction).stream()
                    .map(name -> instruction.getPackage().getQuestPath() + ".compass-" + name).toList();
            return profile -> tags.forEach(tag -> { if (add) core.addTag(profile, tag); else core.removeTag(profile, tag); });
        });
        core.registerAction("journal", instruction -> {
            // Only add, delete and remove are accepted here, so a journal action using
            // BetonQuest's update operation fails with a QuestException instead of refreshing the
            // journal.
            boolean add = operation(instruction, "add", "delete", "remove").equals("add");
            JournalEntryIdentifier entry = core.getFactory(JournalEntryIdentifier.class)
                    .parseIdentifier(instruction.getPackage(), instruction.nextElement());
            return profile -> { if (add) core.addJournal(profile, entry); else core.removeJournal(profile, entry, true); };
        });
        core.registerAction("objective", instruction -> {
            String operation = operation(instruction, "start", "add", "complete", "finish", "delete", "remove");
            List<ObjectiveIdentifier> ids = new ArrayList<>();
            for (String name : names(instruction)) {
                ids.add(core.getFactory(ObjectiveIdentifier.class).parseIdentifier(instruction.getPackage(), name));
            }
            return profile -> {
                for (ObjectiveIdentifier id : ids) {
                    switch (operation) {
                        case "start", "add" -> core.startObjective(profile, id);
                        case "complete", "finish" -> core.completeObjective(profile, id, true);
                        default -> core.completeObjective(profile, id, false);
                    }
                }
            };
        });
        core.registerAction("folder", instruction -> {
            List<ActionIdentifier> ids = new ArrayList<>();
            for (String name : names(instruction)) {
                ids.add(core.getFactory(ActionIdentifier.class).parseIdentifier(instruction.getPackage(), name));
            }
            // Unlike BetonQuest's folder action, which also reads options such as delay, period
            // and random, this stub reads only the comma-separated list and runs every listed
            // action at once, in list order.
            return (PlayerAction) profile -> ids.forEach(id -> core.run(profile, id));
        });
        core.registerCondition("tag", instruction -> {
            String tag = QuestCore.tag(instruction.getPackage(), instruction.nextElement());
            return profile -> core.data(profile).getTags().contains(tag);
        });
        core.registerCondition("journal", instruction -> {
            String entry = core.getFactory(JournalEntryIdentifier.class)
                    .parseIdentifier(instruction.getPackage(), instruction.nextElement()).getFull();
            return profile -> core.data(profile).getEntries().stream().anyMatch(p -> p.pointer().getFull().equals(entry));
        });
        core.registerCondition("objective", instruction -> {
            ObjectiveIdentifier id = core.getFactory(ObjectiveIdentifier.class)
                    .parseIdentifier(instruction.getPackage(), instruction.nextElement());
            return profile -> core.getObjective(id).getService().containsProfile(profile);
        });
        core.registerObjective("location", (instruction, service) -> {
            Argument<Location> target = instruction.location().get();
            Argument<Number> range = instruction.number().get();
            BukkitTask task = getServer().getScheduler().runTaskTimer(this, () -> {
                for (Profile profile : List.copyOf(service.getData().keySet())) {
                    try {
                        Location at = target.getValue(profile);
                        Player player = profile.getOnlineProfile().map(OnlineProfile::getPlayer).orElse(null);
                        if (player != null && player.getWorld().equals(at.getWorld()) && service.checkConditions(profile)
                                && player.getLocation().distance(at) <= range.getValue(profile).doubleValue()) service.complete(profile);
                    } catch (QuestException e) {
                        getLogger().warning("Objective " + service.getObjectiveID().getFull() + ": " + e.getMessage());
                    }
                }
            }, 10L, 10L);
            return new Objective() {
                @Override
                public ObjectiveService getService() {
                    return service;
                }

                @Override
                public void close() {
                    task.cancel();
                }
            };
        });
        if (getServer().getPluginManager().isPluginEnabled("Citizens")) {
            core.registerNpc("citizens", instruction -> {
                String id = instruction.nextElement();
                var npc = id.matches("\\d+") ? net.citizensnpcs.api.CitizensAPI.getNPCRegistry().getById(Integer.parseInt(id)) : null;
                if (npc == null) throw new QuestException("No Citizens NPC " + id);
                return new CitizensAdapter(npc);
            });
        }
    }

    private static String operation(Instruction instruction, String... allowed) throws QuestException {
        String operation = instruction.nextElement().toLowerCase(Locale.ROOT);
        if (!List.of(allowed).contains(operation)) {
            throw new QuestException("Unknown operation '" + operation + "', expected one of " + List.of(allowed));
        }
        return operation;
    }

    private static List<String> names(Instruction instruction) throws QuestException {
        return List.of(instruction.nextElement().split(","));
    }
}
