package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One condition or exception (the {@code is_exception} flag) of a signature rule; its payload is in
 * {@code policy_rule_condition_details} under the same id.
 */
@Entity
@Table(name = "signature_rule_conditions")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignatureRuleConditionEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "rule_id", nullable = false)
    private String ruleId;

    @Column(name = "condition_type", nullable = false)
    private String conditionType;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    @Column(name = "is_exception", nullable = false)
    private boolean exception;
}
