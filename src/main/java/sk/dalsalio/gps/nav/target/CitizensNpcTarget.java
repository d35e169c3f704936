/*
 * Locates a Citizens NPC through reflection only, so the class loads even when Citizens is absent.
 * The input is either a numeric NPC id or a name matched without case. A spawned NPC resolves to
 * its entity's current location, and a despawned one to its stored location. Any reflective
 * failure, such as a missing class or method, is caught and gives null.
 */
package sk.dalsalio.gps.nav.target;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class CitizensNpcTarget implements TargetLocator {

    private final String input;
    private final String displayName;

    public CitizensNpcTarget(String input, String displayName) {
        this.input = input;
        this.displayName = displayName;
    }

    @Override
    public String id() {
        return "citizens:" + this.input;
    }

    @Override
    public String displayName() {
        return this.displayName;
    }

    @Override
    public @Nullable Location resolve(Player player) {
        try {
            Class<?> apiClass = Class.forName("net.citizensnpcs.api.CitizensAPI");
            Object registry = apiClass.getMethod("getNPCRegistry").invoke(null);
            Object npc = null;
            // Numeric input is an NPC id, anything else is matched against NPC names
            if (!this.input.matches("\\d+")) {
                // Walks the registry in sorted order and takes the first NPC whose name matches,
                // ignoring case, so a later NPC with the same name is never chosen.
                java.util.Iterator<?> iterator = ((Iterable<?>) registry.getClass().getMethod("sorted").invoke(registry)).iterator();
                while (iterator.hasNext()) {
                    Object candidate = iterator.next();
                    String name = String.valueOf(candidate.getClass().getMethod("getName").invoke(candidate));
                    if (name.equalsIgnoreCase(this.input)) {
                        npc = candidate;
                        break;
                    }
                }
            } else {
                // An all-digit input too large for an int makes parseInt throw, and the catch
                // below turns that into null.
                npc = registry.getClass().getMethod("getById", Integer.TYPE).invoke(registry, Integer.parseInt(this.input));
            }
            if (npc == null) {
                return null;
            }
            boolean spawned = (Boolean) npc.getClass().getMethod("isSpawned").invoke(npc);
            if (!spawned) {
                Object stored = npc.getClass().getMethod("getStoredLocation").invoke(npc);
                // A stored location counts only when its world is loaded; the copy keeps callers
                // from changing the NPC's stored value.
                if (stored instanceof Location storedLocation && storedLocation.getWorld() != null) {
                    return storedLocation.clone();
                }
                return null;
            }
            Object entityObject = npc.getClass().getMethod("getEntity").invoke(npc);
            // A spawned NPC whose entity is missing or not a Bukkit Entity gives null.
            if (entityObject instanceof Entity entity) {
                return entity.getLocation();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
