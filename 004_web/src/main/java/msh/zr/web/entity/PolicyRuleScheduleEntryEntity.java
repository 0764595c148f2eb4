package msh.zr.web.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.NoArgsConstructor;

/**
 * One schedule entry of a policy rule.
 */
@Entity
@Table(name = "policy_rule_schedule_entries")
@NoArgsConstructor
public class PolicyRuleScheduleEntryEntity extends RuleScheduleEntryColumns {
}
