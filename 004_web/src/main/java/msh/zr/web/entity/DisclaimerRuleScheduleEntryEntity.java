/*
 * JPA entity for disclaimer_rule_schedule_entries. All columns and accessors come from
 * RuleScheduleEntryColumns, so this class only binds them to its table.
 */
package msh.zr.web.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.NoArgsConstructor;

/**
 * One schedule entry of a disclaimer rule.
 */
@Entity
@Table(name = "disclaimer_rule_schedule_entries")
@NoArgsConstructor
public class DisclaimerRuleScheduleEntryEntity extends RuleScheduleEntryColumns {

    /**
     * Arguments pass straight to the inherited all-args constructor in the same order, so a column
     * added there must be added here too.
     */
    public DisclaimerRuleScheduleEntryEntity(String id, String ruleId, int sortOrder, String dateFrom, String dateTo,
                                             boolean allDay, String timeFrom, String timeTo, String pattern,
                                             String weekDays) {
        super(id, ruleId, sortOrder, dateFrom, dateTo, allDay, timeFrom, timeTo, pattern, weekDays);
    }
}
