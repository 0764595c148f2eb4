package msh.app.lib;

/**
 * Repetition of a schedule entry: none (one continuous range) or daily on the chosen week days.
 */
public enum TimeRangePattern {
    NO,
    DAILY
}
