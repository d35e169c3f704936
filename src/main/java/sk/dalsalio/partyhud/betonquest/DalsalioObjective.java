package sk.dalsalio.partyhud.betonquest;

import org.betonquest.betonquest.api.profile.Profile;
import org.betonquest.betonquest.api.profile.ProfileProvider;
import org.betonquest.betonquest.api.quest.objective.Objective;
import org.betonquest.betonquest.api.quest.objective.service.ObjectiveService;

/**
 * Base class for BetonQuest objectives provided by the party module.
 */
public abstract class DalsalioObjective implements Objective {

    /**
     * Shared base for the party objectives. It holds the BetonQuest service and routes membership,
     * condition and completion calls through it.
     */
    protected final ProfileProvider profileProvider;
    private final ObjectiveService service;

    protected DalsalioObjective(final ObjectiveService service) {
        this.service = service;
        this.profileProvider = service.getProfileProvider();
        // The method reference is bound before the subclass constructor has run. Subclass fields
        // are assigned only after this returns.
        service.setDefaultData(this::getDefaultDataInstruction);
    }

    @Override
    public final ObjectiveService getService() {
        return service;
    }

    /**
     * Checks if the objective is currently active for the given profile.
     *
     * @param profile the profile to check
     * @return true if the objective is active for this player
     */
    protected final boolean containsPlayer(final Profile profile) {
        return this.service.containsProfile(profile);
    }

    /**
     * Checks if the objective conditions are met for the given profile.
     *
     * @param profile the profile to check
     * @return true if the objective has met its conditions
     */
    protected final boolean checkConditions(final Profile profile) {
        // A condition that throws counts as not met, because the exception handler falls back to
        // false.
        return this.service.getExceptionHandler()
                .handle(() -> this.service.checkConditions(profile), false);
    }

    /**
     * Completes the objective for the given profile.
     *
     * @param profile the profile to complete the objective for
     */
    protected final void completeObjectiveForPlayer(final Profile profile) {
        this.service.complete(profile);
    }

    /**
     * Get the default instruction string inserted when the objective starts.
     *
     * @param profile the profile the objective starts for
     * @return the default data instruction
     */
    public abstract String getDefaultDataInstruction(final Profile profile);

    /**
     * Resolves a property of this objective for the given profile.
     *
     * @param name    the property name
     * @param profile the profile to resolve the property for
     * @return the property value
     */
    public abstract String getProperty(final String name, final Profile profile);

    /**
     * No-op by default. Subclasses release listeners or tasks here and then call super.close().
     */
    public void close() {
    }
}
