/*
 * Numeric comparisons chosen by an operator string from config; each constant holds its accepted
 * spellings and compares a left operand, the measured value, against a right operand, the
 * configured one. EvaluationType marks whether a progress value is compared as a raw number or as
 * a percentage.
 */
package sk.dalsalio.hud.condition;

import java.util.List;

public enum ConditionOperation {
    GREATER_THAN(">") {
        @Override
        public boolean evaluate(double left, double right) {
            return left > right;
        }
    },
    GREATER_THAN_OR_EQUAL(">=", "=>") {
        @Override
        public boolean evaluate(double left, double right) {
            return left >= right;
        }
    },
    LESS_THAN("<") {
        @Override
        public boolean evaluate(double left, double right) {
            return left < right;
        }
    },
    LESS_THAN_OR_EQUAL("<=", "=<") {
        @Override
        public boolean evaluate(double left, double right) {
            return left <= right;
        }
    },
    EQUAL("=", "==") {
        @Override
        public boolean evaluate(double left, double right) {
            // Exact double comparison: 50.0 equals 50, but 49.999 does not.
            return left == right;
        }
    };

    private final List<String> aliases;

    ConditionOperation(String... aliases) {
        this.aliases = List.of(aliases);
    }

    public abstract boolean evaluate(double left, double right);

    public static ConditionOperation of(String operator) {
        // Null and unrecognised operators both fall back to EQUAL, so ">>" silently compares for
        // equality.
        if (operator == null) return EQUAL;

        // Double quotes are stripped, so "\">=\"" matches ">="; spaces are not trimmed, so " >="
        // falls back to EQUAL.
        String sanitized = operator.replace("\"", "");
        for (ConditionOperation value : values()) {
            if (value.aliases.contains(sanitized))
                return value;
        }

        return ConditionOperation.EQUAL;
    }

    public enum EvaluationType {
        PERCENT, NUMBER
    }
}
