/*
 * Each constant holds a symbol and a wording and tests a measured value against a rule value
 * through Long.compare; toString gives the symbol, and toStringFull gives, for example, "less than
 * (<)".
 */
package msh.app.lib;

import lombok.AllArgsConstructor;

/**
 * Comparison of a measured value with a rule's value.
 */
@AllArgsConstructor
public enum ComparisonType {
    LT("<", "less than"),
    LE("<=", "less than or equal to"),
    EQ("=", "equal to"),
    GE(">=", "greater than or equal to"),
    GT(">", "greater than");

    private final String symbol;
    private final String text;

    public boolean compare(long actual, long expected) {
        // For LE, compare(5, 10) gives c = -1, which is true; for GT it is false.
        int c = Long.compare(actual, expected);
        return switch (this) {
            case LT -> c < 0;
            case LE -> c <= 0;
            case EQ -> c == 0;
            case GE -> c >= 0;
            case GT -> c > 0;
        };
    }

    public String toStringFull() {
        return text + " (" + symbol + ")";
    }

    @Override
    public String toString() {
        return symbol;
    }
}
