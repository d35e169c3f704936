/*
 * Computes the two inventories that would result from a trade. It works only on copies, so the
 * real inventories are untouched until the caller applies the result. All item handling goes
 * through the Stacks adapter, so any stack type can be planned. Each reservation is checked
 * against its current slot before anything is removed. A mismatch or lack of space throws
 * IllegalArgumentException with a player-facing message.
 */
package sk.dalsalio.hud.trade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Validates with the exact trade snapshots before changing either inventory. */
public final class TradePlan<T> {
    /**
     * Cleared slots in the copies hold null, so empty is called with null. amount(template, n) is
     * used both to copy existing stacks and to build new ones.
     */
    public interface Stacks<T> {
        boolean empty(T stack); int amount(T stack);
        int limit(T stack); boolean similar(T left, T right);
        T amount(T template, int amount);
    }

    public record Reservation<T>(int slot, T snapshot, int amount) {}
    public record Result<T>(List<T> left, List<T> right) {}

    private final Stacks<T> stacks;
    public TradePlan(Stacks<T> stacks) { this.stacks = stacks; }

    /**
     * The slot must still hold exactly the amount seen when the offer was made, and the
     * reservation must take between 1 and that amount.
     */
    public boolean matches(T current, Reservation<T> committed) {
        return !stacks.empty(current)
                && stacks.similar(current, committed.snapshot())
                && stacks.amount(current) == stacks.amount(committed.snapshot())
                && committed.amount() > 0
                && committed.amount() <= stacks.amount(current);
    }

    /** Applies offers once, removes them from their owners, then gives them to the opposite player. */
    public Result<T> build(List<T> leftInventory, List<Reservation<T>> leftOffer,
                           List<T> rightInventory, List<Reservation<T>> rightOffer) {
        // Both sides are taken before either side receives anything, so slots freed by an offer
        // can hold incoming items.
        List<T> left = copy(leftInventory), right = copy(rightInventory);
        take(left, leftOffer);
        take(right, rightOffer);
        give(left, rightOffer);
        give(right, leftOffer);
        return new Result<>(left, right);
    }

    private List<T> copy(List<T> source) {
        List<T> copy = new ArrayList<>();
        for (T item : source) copy.add(stacks.empty(item) ? null : stacks.amount(item, stacks.amount(item)));
        return copy;
    }

    private void take(List<T> inventory, List<Reservation<T>> offer) {
        Set<Integer> changedSlots = new HashSet<>();
        for (var item : offer) {
            int slot = item.slot();
            // changedSlots rejects a second reservation for the same slot, so one stack cannot be
            // offered twice.
            if (slot < 0 || slot >= inventory.size() || !changedSlots.add(slot) || !matches(inventory.get(slot), item))
                throw new IllegalArgumentException("An offered item changed. Please review the offer again.");
            T current = inventory.get(slot);
            int remaining = stacks.amount(current) - item.amount();
            inventory.set(slot, remaining == 0 ? null : stacks.amount(current, remaining));
        }
    }

    private void give(List<T> inventory, List<Reservation<T>> offer) {
        for (var item : offer) {
            T template = item.snapshot();
            int remaining = item.amount();
            for (int slot = 0; slot < inventory.size() && remaining > 0; slot++) {
                T stack = inventory.get(slot);
                // The first pass tops up existing similar stacks to their limit.
                if (stacks.empty(stack) || !stacks.similar(stack, template)) continue;
                int accepted = Math.min(remaining, Math.max(0, stacks.limit(stack) - stacks.amount(stack)));
                inventory.set(slot, stacks.amount(stack, stacks.amount(stack) + accepted));
                remaining -= accepted;
            }
            // The second pass fills empty slots with up to the template's limit each. Example: 70
            // items with a limit of 64 and one similar stack at 60: 4 join that stack, then empty
            // slots get 64 and 2.
            for (int slot = 0; slot < inventory.size() && remaining > 0; slot++) {
                if (!stacks.empty(inventory.get(slot))) continue;
                int accepted = Math.min(remaining, stacks.limit(template));
                inventory.set(slot, stacks.amount(template, accepted));
                remaining -= accepted;
            }
            // Only the copies have been changed at this point, so the throw abandons the whole
            // plan.
            if (remaining > 0) throw new IllegalArgumentException("Not enough inventory space. Make room and try again.");
        }
    }
}
