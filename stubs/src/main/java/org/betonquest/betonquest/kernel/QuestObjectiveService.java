// Stand-in for BetonQuest (its objective service), written from DalsalioHUD's calls.
package org.betonquest.betonquest.kernel;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.betonquest.betonquest.api.QuestException;
import org.betonquest.betonquest.api.QuestExceptionHandler;
import org.betonquest.betonquest.api.bukkit.event.PlayerObjectiveChangeEvent;
import org.betonquest.betonquest.api.common.function.QuestFunction;
import org.betonquest.betonquest.api.identifier.ObjectiveIdentifier;
import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.profile.ProfileProvider;
import org.betonquest.betonquest.api.quest.objective.Objective;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveProperties;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;
import org.bukkit.Bukkit;

/**
 * One objective of a package: which profiles have it (with their data), its "conditions:" and the "actions:"
 * (or "events:") run when a profile completes it.
 */
final class QuestObjectiveService implements ObjectiveService, ObjectiveProperties {
    private final QuestCore core;
    private final ObjectiveIdentifier id;
    private final QuestInstruction instruction;
    private final Map<Profile, String> data = new ConcurrentHashMap<>();
    private QuestFunction<Profile, String> defaultData = profile -> "";
    Objective objective;

    QuestObjectiveService(QuestCore core, ObjectiveIdentifier id, QuestInstruction instruction) {
        this.core = core;
        this.id = id;
        this.instruction = instruction;
    }

    /** The profile starts the objective (its default data), saved in its player data. */
    void start(Profile profile) throws QuestException {
        String value = defaultData.apply(profile);
        data.put(profile, value);
        core.data(profile).getObjectives().put(id.getFull(), value);
        core.data(profile).save();
        Bukkit.getPluginManager().callEvent(new PlayerObjectiveChangeEvent(profile, false));
    }

    void resume(Profile profile, String value) {
        data.put(profile, value);
    }

    /** Removes the objective from the profile without running its actions. */
    boolean delete(Profile profile) {
        if (data.remove(profile) == null) return false;
        core.data(profile).getObjectives().remove(id.getFull());
        core.data(profile).save();
        Bukkit.getPluginManager().callEvent(new PlayerObjectiveChangeEvent(profile, false));
        return true;
    }

    @Override
    public void complete(Profile profile) {
        // Completing always removes the objective here, even one set as "persistent", while
        // BetonQuest restarts a persistent objective for the profile after it is completed.
        if (!delete(profile)) return;
        core.runAll(profile, id.getPackage(), instruction.option("actions").or(() -> instruction.option("events")).orElse(""));
    }

    @Override
    public ObjectiveIdentifier getObjectiveID() {
        return id;
    }

    @Override
    public void setDefaultData(QuestFunction<Profile, String> defaultData) {
        this.defaultData = defaultData;
    }

    @Override
    public Map<Profile, String> getData() {
        return data;
    }

    @Override
    public boolean containsProfile(Profile profile) {
        return data.containsKey(profile);
    }

    @Override
    public boolean checkConditions(Profile profile) throws QuestException {
        return core.testAll(profile, core.ids(id.getPackage(), instruction.option("conditions").orElse("")));
    }

    @Override
    public ProfileProvider getProfileProvider() {
        return core;
    }

    @Override
    public QuestExceptionHandler getExceptionHandler() {
        return new QuestExceptionHandler() {
            @Override
            public <T> T handle(org.betonquest.betonquest.api.common.function.QuestSupplier<T> supplier, T defaultValue) {
                try {
                    return supplier.get();
                } catch (QuestException e) {
                    core.warn("Error in objective " + id.getFull() + ": " + e.getMessage());
                    return defaultValue;
                }
            }
        };
    }

    @Override
    public ObjectiveProperties getProperties() {
        return this;
    }

    /** A property the objective offers through a public getProperty(String, Profile). */
    @Override
    public String getProperty(String name, Profile profile) throws QuestException {
        try {
            return String.valueOf(objective.getClass().getMethod("getProperty", String.class, Profile.class)
                    .invoke(objective, name, profile));
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new QuestException("Objective " + id.getFull() + " has no property " + name);
        } catch (InvocationTargetException e) {
            throw new QuestException("Property " + name + " of " + id.getFull() + ": " + e.getCause(), e.getCause());
        }
    }
}
