package sk.dalsalio.minimap.clientside;

import org.bukkit.entity.Player;

/** Creates the backend state needed for a locked, steerable view. */
public interface SteerableViewFactory {
    /** Creates a backend-specific locked-view handle for {@code player}. */
    SteerableLockedView lockedView(Player player);
}
