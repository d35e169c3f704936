/*
 * Tracks a two-sided trade agreement in which sides 0 and 1 lock an offer, wait out a delay, and
 * then confirm. Every action carries the revision it was based on, and it is refused if the offer
 * has changed since then.
 */
package sk.dalsalio.hud.trade;

/** Revision-guarded agreement; any change or unlock clears all locks and confirmations. */
public final class TradeAgreement {
    private long revision;
    private final boolean[] locked = new boolean[2];
    private final boolean[] confirmed = new boolean[2];
    /**
     * Deadline in milliseconds, as waitSeconds assumes. It stays at Long.MAX_VALUE until both
     * sides are locked.
     */
    private long reviewAfter = Long.MAX_VALUE;

    public long revision() { return revision; }
    public boolean locked(int side) { return locked[side]; }
    public boolean confirmed(int side) { return confirmed[side]; }
    public boolean reviewing() { return locked[0] && locked[1]; }

    public void change() {
        revision++;
        locked[0] = locked[1] = false;
        confirmed[0] = confirmed[1] = false;
        reviewAfter = Long.MAX_VALUE;
    }

    public boolean lock(int side, long expectedRevision, long now) {
        if (expectedRevision != revision || locked[side]) return false;
        locked[side] = true;
        // The 2000 ms wait starts when the second side locks.
        if (reviewing()) reviewAfter = now + 2_000L;
        return true;
    }

    public boolean confirm(int side, long expectedRevision, long now) {
        if (expectedRevision != revision || !reviewing() || now < reviewAfter) return false;
        confirmed[side] = true;
        return confirmed[0] && confirmed[1];
    }

    public boolean unlock(int side, long expectedRevision) {
        if (expectedRevision != revision || !locked[side]) return false;
        change();
        return true;
    }

    public long waitSeconds(long now) {
        // Rounds up: 1500 ms left gives (1500 + 999) / 1000 = 2 seconds. Past the deadline, the
        // result clamps to 0.
        return reviewing() ? Math.max(0L, (reviewAfter - now + 999L) / 1000L) : 0L;
    }
}
