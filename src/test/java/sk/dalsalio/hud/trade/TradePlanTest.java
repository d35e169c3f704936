/*
 * Unit tests for TradePlan.build, which takes both inventories and each side's reserved offers and
 * returns new inventory lists for the two sides. A small Stack record and an adapter stand in for
 * item stacks. The tests check stacking limits, empty slots, offers that no longer match the
 * inventory, and sides with no room.
 */
package sk.dalsalio.hud.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TradePlanTest {
    /**
     * Only type and amount matter here. Because it is a record, equals compares both fields, which
     * the list assertions rely on.
     */
    record Stack(String type, int amount) {}

    /**
     * A stack is empty when it is null or its amount is zero or less. Every stack is limited to
     * 64, and two stacks are similar when their types match. amount(template, n) builds a new
     * stack with the same type.
     */
    private final TradePlan<Stack> plan = new TradePlan<>(new TradePlan.Stacks<>() {
        public boolean empty(Stack stack) { return stack == null || stack.amount() <= 0; }
        public int amount(Stack stack) { return stack.amount(); }
        public int limit(Stack stack) { return 64; }
        public boolean similar(Stack left, Stack right) { return left.type().equals(right.type()); }
        public Stack amount(Stack template, int amount) { return new Stack(template.type(), amount); }
    });

    @Test
    void exchangeMovesOffersAndStacksOntoMatchingSlots() {
        List<Stack> alice = Arrays.asList(new Stack("diamond", 5), null);
        List<Stack> bob = Arrays.asList(new Stack("bread", 10), new Stack("diamond", 60), null);
        // Each reservation gives the slot, the stack expected there, and the amount to give. Alice
        // gives all 5 diamonds, and Bob gives 3 of his 10 bread.
        TradePlan.Result<Stack> result = plan.build(
                alice, List.of(new TradePlan.Reservation<>(0, new Stack("diamond", 5), 5)),
                bob, List.of(new TradePlan.Reservation<>(0, new Stack("bread", 10), 3)));
        // Alice's diamond slot is emptied and then receives the 3 bread, so her empty second slot
        // stays null.
        assertEquals(Arrays.asList(new Stack("bread", 3), null), result.left());
        // 60 + 5 passes the stack limit: 4 top up the diamonds, the last one takes the empty slot
        assertEquals(Arrays.asList(new Stack("bread", 7), new Stack("diamond", 64), new Stack("diamond", 1)),
                result.right());
    }

    @Test
    void refusesChangedOffersAndFullInventories() {
        List<Stack> alice = Arrays.asList(new Stack("diamond", 4));
        List<Stack> bob = Arrays.asList(new Stack("bread", 64));
        // The reservation expects 5 diamonds, but the slot holds 4, so the plan is refused.
        var stale = List.of(new TradePlan.Reservation<>(0, new Stack("diamond", 5), 5));
        assertThrows(IllegalArgumentException.class, () -> plan.build(alice, stale, bob, List.of()));
        // The offer now matches, but Bob's only slot is a full stack of 64 bread, so the 4
        // diamonds have nowhere to go.
        var offer = List.of(new TradePlan.Reservation<>(0, new Stack("diamond", 4), 4));
        IllegalArgumentException full = assertThrows(IllegalArgumentException.class,
                () -> plan.build(alice, offer, bob, List.of()));
        assertEquals("Not enough inventory space. Make room and try again.", full.getMessage());
        // With 60 diamonds in Bob's first slot, the 4 fit (60 + 4 = 64). Alice receives nothing,
        // so her slot ends up null.
        assertNull(plan.build(alice, offer, Arrays.asList(new Stack("diamond", 60), null), List.of()).left().get(0));
    }
}
