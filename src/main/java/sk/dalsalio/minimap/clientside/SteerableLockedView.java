package sk.dalsalio.minimap.clientside;

import java.util.function.Consumer;

/** Backend handle for a player's locked, steerable view. */
public interface SteerableLockedView {
    /** Registers a callback for the player's sneak input. */
    void onSneak(Consumer<Void> callback);

    /** Destroys backend resources. */
    void destroy();
}
