/*
 * A snapshot of a world age plus named clocks, each a tick count and a rate per age tick;
 * continues decides whether this snapshot follows an earlier one without a jump.
 */
package sk.dalsalio.minimap.clientside.gui;

import java.util.Map;

public record MotionClockState(long age, Map<Object, Clock> clocks) {
    public boolean continues(MotionClockState previous) {
        // The earlier snapshot must exist, be no newer, lie at most 200 ticks back, and have the
        // same clock names.
        if (previous == null
                || age < previous.age
                || age - previous.age > 200
                || !clocks.keySet().equals(previous.clocks.keySet())) {
            return false;
        }
        // Each clock must be finite, keep its rate and advance by elapsed * rate within 0.002; for
        // example, 1000 at rate 1 over 20 ticks must reach 1020, and a rate of 0 must stay put.
        long elapsed = age - previous.age;
        for (Map.Entry<Object, Clock> entry : clocks.entrySet()) {
            Clock next = entry.getValue();
            Clock last = previous.clocks.get(entry.getKey());
            if (!Double.isFinite(next.ticks)
                    || !Double.isFinite(next.rate)
                    || next.rate != last.rate
                    || Math.abs(
                                    next.ticks
                                            - last.ticks
                                            - elapsed * last.rate)
                            > 0.002) {
                return false;
            }
        }
        return true;
    }

    public record Clock(double ticks, double rate) {
    }
}
