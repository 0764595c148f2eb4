package msh.app.lib.req.desc;

import java.time.LocalDate;
import java.time.LocalTime;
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

}
