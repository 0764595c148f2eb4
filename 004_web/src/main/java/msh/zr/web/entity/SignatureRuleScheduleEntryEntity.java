package msh.zr.web.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.NoArgsConstructor;

/**
 * One schedule entry of a signature rule.
 */
@Entity
@Table(name = "signature_rule_schedule_entries")
@NoArgsConstructor
public class SignatureRuleScheduleEntryEntity extends RuleScheduleEntryColumns {
}
