/*
 * Turns a one-based position into an offset of 10 plus 19 per step, so position 3 gives 48.
 */
package sk.dalsalio.hud.pack;

public final class BossBarUtil {
	private BossBarUtil() {
	}

	public static int getOffset(int position) {
		if (position < 1) {
			throw new IllegalArgumentException("position must be >= 1");
		}

		return 10 + (19 * (position - 1));
	}

}
