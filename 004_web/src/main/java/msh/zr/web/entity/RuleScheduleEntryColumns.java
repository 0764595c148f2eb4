package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The columns every rule kind's schedule entry table has: ISO dates ({@code yyyy-MM-dd}, required) and times,
 * {@code pattern} "daily" or "no", {@code week_days} comma-joined {@code WeekDays} names.
 */
@MappedSuperclass
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class RuleScheduleEntryColumns {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "rule_id", nullable = false)
    private String ruleId;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    @Column(name = "date_from", nullable = false)
    private String dateFrom;

    @Column(name = "date_to", nullable = false)
    private String dateTo;

    @Column(name = "all_day", nullable = false)
    private boolean allDay;

    @Column(name = "time_from")
    private String timeFrom;

    @Column(name = "time_to")
    private String timeTo;

    @Column(name = "pattern")
    private String pattern;

    @Column(name = "week_days")
    private String weekDays;
}
