package msh.app.lib;

/**
 * Week days, stored as a comma-separated list of these constant names.
 */
public enum WeekDays {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY
}
