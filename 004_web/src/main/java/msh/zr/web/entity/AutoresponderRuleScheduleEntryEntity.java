package msh.zr.web.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.NoArgsConstructor;

/**
 * One schedule entry of a autoresponder rule.
 */
@Entity
@Table(name = "autoresponder_rule_schedule_entries")
@NoArgsConstructor
public class AutoresponderRuleScheduleEntryEntity extends RuleScheduleEntryColumns {
}
