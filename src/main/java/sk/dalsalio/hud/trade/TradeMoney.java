/*
 * Parses a player's money offer into an exact decimal, and settles two offers by moving only their
 * net difference between wallets. Each settlement step is written to a journal before and after
 * its wallet call, so the journal shows how far a transfer got.
 */
package sk.dalsalio.hud.trade;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Exact money parser and a recoverable two-wallet settlement protocol. */
public final class TradeMoney {
    private TradeMoney() {}

    public static BigDecimal parse(String input, int digits, BigDecimal ownBalance) {
        String value = input.strip();
        // Allows up to 12 integer digits and 6 fraction digits. Signs and exponents are refused,
        // while 0 is accepted.
        if (!value.matches("[0-9]{1,12}(\\.[0-9]{1,6})?"))
            throw new IllegalArgumentException("Enter a positive amount, for example 100 or 100.50 (0 removes money).");
        BigDecimal amount = new BigDecimal(value);
        // The digit count is clamped to 0..6. UNNECESSARY throws only when nonzero fraction digits
        // would be lost, so with 2 digits 1.50 passes and 1.005 is refused.
        try { amount = amount.setScale(Math.max(0, Math.min(6, digits)), RoundingMode.UNNECESSARY); }
        catch (ArithmeticException invalidScale) { throw new IllegalArgumentException("This economy supports " + digits + " decimal places."); }
        if (amount.compareTo(ownBalance) > 0)
            throw new IllegalArgumentException("Maximum offer: " + ownBalance.toPlainString());
        // Trailing zeros are dropped, so 100.00 becomes 1E+2. Use toPlainString to display it.
        return amount.stripTrailingZeros();
    }

    public enum Outcome { PAID, CANCELLED, REVIEW }

    public interface Journal { void stage(String stage) throws Exception; }
    public interface Wallet {
        boolean withdraw(int side, BigDecimal amount) throws Exception;
        boolean deposit(int side, BigDecimal amount) throws Exception;
    }

    /** Only the difference between both offers moves; equal offers need no wallet call. */
    public static Outcome transfer(BigDecimal left, BigDecimal right, Wallet wallet, Journal journal) {
        BigDecimal delta = left.subtract(right);
        if (delta.signum() == 0) return Outcome.PAID;
        // Example: left 10 and right 4 give a delta of 6, so side 0 pays 6 to side 1.
        int payer = delta.signum() > 0 ? 0 : 1;
        int receiver = 1 - payer;
        BigDecimal amount = delta.abs();
        try {
            journal.stage("WITHDRAW_" + payer + "_PENDING");
            if (!wallet.withdraw(payer, amount)) { journal.stage("WITHDRAW_FAILED"); return Outcome.CANCELLED; }
            journal.stage("WITHDRAWN_" + payer);
            journal.stage("DEPOSIT_" + receiver + "_PENDING");
            if (wallet.deposit(receiver, amount)) { journal.stage("PAID"); return Outcome.PAID; }
            // The receiver's deposit was refused, so the withdrawn amount goes back to the payer.
            journal.stage("REFUND_" + payer + "_PENDING");
            if (wallet.deposit(payer, amount)) { journal.stage("REFUNDED"); return Outcome.CANCELLED; }
            journal.stage("REFUND_FAILED");
        } catch (Exception failure) {
            try { journal.stage("REVIEW: " + failure.getClass().getSimpleName() + ": " + failure.getMessage()); }
            catch (Exception ignored) {}
        }
        return Outcome.REVIEW;
    }
}
