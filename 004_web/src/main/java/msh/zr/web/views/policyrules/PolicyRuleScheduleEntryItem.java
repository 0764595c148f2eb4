package msh.zr.web.views.policyrules;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;

/**
 * One schedule entry of a rule. The stored forms are the ones the milter's RuleSchedulerReader parses: the pattern
 * "daily" or "no", the week days as comma-joined WeekDays names.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PolicyRuleScheduleEntryItem {
    private String id;
    private LocalDate dateFrom;
    private LocalDate dateTo;
    private boolean allDay;
    private LocalTime timeFrom;
    private LocalTime timeTo;
    private TimeRangePattern pattern;
    private Set<WeekDays> weekDays;

    /** "daily" in any case gives DAILY; null and anything else NO, as the milter reads it. */
    public static TimeRangePattern parsePattern(String value) {
        return "daily".equalsIgnoreCase(value) ? TimeRangePattern.DAILY : TimeRangePattern.NO;
    }

    /** Comma-separated WeekDays names; blanks and unknown names are skipped. Null or blank gives no days. */
    public static Set<WeekDays> parseWeekDays(String value) {
        EnumSet<WeekDays> days = EnumSet.noneOf(WeekDays.class);
        if (Objects.isNull(value) || value.isBlank()) {
            return days;
        }
        Arrays.stream(value.split(","))
                .map(String::trim)
                .forEach(name -> Arrays.stream(WeekDays.values())
                        .filter(day -> day.name().equals(name))
                        .findFirst()
                        .ifPresent(days::add));
        return days;
    }

    public String patternValue() {
        return pattern == TimeRangePattern.DAILY ? "daily" : "no";
    }

    /** The days in week order, comma-joined; empty when there are none. */
    public String weekDaysValue() {
        if (Objects.isNull(weekDays) || weekDays.isEmpty()) {
            return "";
        }
        return EnumSet.copyOf(weekDays).stream().map(Enum::name).collect(Collectors.joining(","));
    }
}
