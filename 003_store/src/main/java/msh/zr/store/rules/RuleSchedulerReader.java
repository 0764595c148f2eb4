/*
 * Loads one rule's time-window entries from a schedule table named by the caller and combines them
 * with the rule's always-on flag and time zone into a single SchedulerReqDesc. Each row, taken in
 * sort_order, becomes an enabled TimeRangeReqDesc. Private parsers turn nullable text columns into
 * times, a pattern, a weekday set and a zone. Each call borrows a connection only for its own
 * query, so nothing is kept between reads.
 */
package msh.zr.store.rules;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.TimeRangePattern;
import msh.app.lib.WeekDays;
import msh.app.lib.req.desc.SchedulerReqDesc;
import msh.app.lib.req.desc.TimeRangeReqDesc;
import msh.app.lib.timezone.TimeZonesService;

/**
 * Shared scheduler-entry reader; the schedule table name is passed in by the caller.
 */
@Slf4j
@RequiredArgsConstructor
public class RuleSchedulerReader {

    private final DataSource dataSource;

    /**
     * Reads schedule entries for a single rule and returns a ready SchedulerReqDesc.
     *
     * @param scheduleTable  table name (e.g. "policy_rule_schedule_entries")
     * @param ruleId         FK value for rule_id column
     * @param alwaysOn       value of the always_on flag from the rule row
     * @param timeZone       stored timezone ID, nullable
     */
    public SchedulerReqDesc read(String scheduleTable, String ruleId, boolean alwaysOn, String timeZone) {
        // Entries added before a SQLException stay in this list, so a failed read returns the rows
        // parsed so far, possibly none, instead of throwing.
        ArrayList<TimeRangeReqDesc> customEntries = new ArrayList<>();

        String sql = "SELECT date_from, date_to, all_day, time_from, time_to, pattern, week_days"
                + " FROM " + scheduleTable
                + " WHERE rule_id = ? ORDER BY sort_order ASC";

        //
        // Execute query and collect data. //
        //
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {

            statement.setString(1, ruleId);

            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // date_from and date_to must hold yyyy-MM-dd text, because a null or malformed
                    // value makes LocalDate.parse throw, and the SQLException handler does not
                    // catch that. all_day is true only for 1, and SQL NULL reads as 0.
                    customEntries.add(TimeRangeReqDesc.builder()
                            .timeRangeEnabled(true)
                            .dateFrom(LocalDate.parse(rs.getString("date_from")))
                            .dateTo(LocalDate.parse(rs.getString("date_to")))
                            .allDay(rs.getInt("all_day") == 1)
                            .timeFrom(parseTime(rs.getString("time_from"), LocalTime.MIDNIGHT))
                            .timeTo(parseTime(rs.getString("time_to"), LocalTime.of(23, 59)))
                            .pattern(parsePattern(rs.getString("pattern")))
                            .weekDays(parseWeekDays(rs.getString("week_days")))
                            .build());
                }
            }
        } catch (SQLException ex) {
            log.error(ex.getMessage(), ex);
        }

        // The entries list is passed even when it is empty.
        return SchedulerReqDesc.builder()
                .alwaysOn(alwaysOn)
                .customEntries(customEntries)
                .timeZone(resolveTimeZone(timeZone))
                .build();
    }

    /**
     * A null column falls back, so the start becomes 00:00 and the end becomes 23:59. An open
     * range therefore stops at the last whole minute. Non-null text must be an ISO time such as
     * "08:30".
     */
    private LocalTime parseTime(String value, LocalTime fallback) {
        return Objects.isNull(value) ? fallback : LocalTime.parse(value);
    }

    /**
     * The match ignores case, so "Daily" gives DAILY, while null or any other word gives NO.
     */
    private TimeRangePattern parsePattern(String pattern) {
        return "daily".equalsIgnoreCase(pattern)
                ? TimeRangePattern.DAILY
                : TimeRangePattern.NO;
    }

    private EnumSet<WeekDays> parseWeekDays(String weekDaysCsv) {
        // Null or blank text gives an empty set, never null.
        if (Objects.isNull(weekDaysCsv) || weekDaysCsv.isBlank()) {
            return EnumSet.noneOf(WeekDays.class);
        }

        // Pieces are trimmed and blank ones are dropped, so spaces after commas and a trailing
        // comma are accepted. Each remaining piece must equal a WeekDays constant name exactly, or
        // valueOf throws IllegalArgumentException.
        return Arrays.stream(weekDaysCsv.split(","))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .map(WeekDays::valueOf)
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(WeekDays.class)));
    }

    /**
     * A null or blank zone ID falls back to TimeZonesService's default, and any other text is
     * passed on as stored.
     */
    private String resolveTimeZone(String tzValue) {
        return Optional.ofNullable(tzValue)
                .filter(v -> !v.isBlank())
                .orElseGet(TimeZonesService::getDefaultTimeZone);
    }

}
