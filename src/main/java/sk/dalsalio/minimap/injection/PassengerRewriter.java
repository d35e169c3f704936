package sk.dalsalio.minimap.injection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerMoveEvent;

import sk.dalsalio.minimap.clientside.SteerableLockedView;

/**
 * A player's locked view: the player rides it like a passenger, so every move is rewritten back to the spot the
 * player stood on while turning the head stays free, and sneaking (the dismount input) goes to the callbacks.
 */
public class PassengerRewriter implements SteerableLockedView {
    private final Consumer<PassengerRewriter> release;
    private final List<Consumer<Void>> sneakCallbacks = new ArrayList<>();

    public PassengerRewriter(Consumer<PassengerRewriter> release) {
        this.release = release;
    }

    /** Keeps the player on the spot the move started from, with the new rotation. */
    public void rewrite(PlayerMoveEvent event) {
        // Moves that only turn the head pass unchanged.
        if (!event.hasChangedPosition()) return;
        // Cloned so the event's from location is left untouched.
        Location to = event.getFrom().clone();
        to.setYaw(event.getTo().getYaw());
        to.setPitch(event.getTo().getPitch());
        event.setTo(to);
    }

    public void sneak() {
        // Iterates over a copy, so a callback may register another or destroy the view without
        // breaking the loop. Callbacks receive null.
        for (Consumer<Void> callback : List.copyOf(sneakCallbacks)) callback.accept(null);
    }

    @Override
    public void onSneak(Consumer<Void> callback) {
        sneakCallbacks.add(callback);
    }

    @Override
    public void destroy() {
        // Cleared before release, so a sneak after destroy reaches no callback.
        sneakCallbacks.clear();
        release.accept(this);
    }
}
