package msh.app.lib.req.desc;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;

/**
 * One schedule entry: a date range, all day or a time range, optionally repeated daily on some week days.
 */
@Getter
@Builder
public class TimeRangeReqDesc {

    private final boolean timeRangeEnabled;
    private final LocalDate dateFrom;
    private final LocalDate dateTo;
    private final boolean allDay;
    private final LocalTime timeFrom;
    private final LocalTime timeTo;
    private final TimeRangePattern pattern;
    private final Set<WeekDays> weekDays;

    /**
     * Without a pattern one range from dateFrom/timeFrom to dateTo/timeTo; DAILY each day of the range on the week
     * days (any when none), all day or in the times; the end minute included.
     */
    public boolean isOn(ZonedDateTime now) {
        LocalDate date = now.toLocalDate();
        if (!timeRangeEnabled || date.isBefore(dateFrom) || date.isAfter(dateTo)) {
            return false;
        }
        LocalTime time = now.toLocalTime();
        if (pattern != TimeRangePattern.DAILY) {
            LocalDateTime at = now.toLocalDateTime();
            return allDay || (!at.isBefore(dateFrom.atTime(timeFrom)) && !at.isAfter(dateTo.atTime(endOf(timeTo))));
        }
        boolean day = weekDays == null || weekDays.isEmpty()
                || weekDays.contains(WeekDays.valueOf(now.getDayOfWeek().name()));
        return day && (allDay || (!time.isBefore(timeFrom) && !time.isAfter(endOf(timeTo))));
    }

    private static LocalTime endOf(LocalTime minute) {
        return minute.withSecond(59).withNano(999_999_999);
    }

}
