/*
 * Maps one condition row of a policy rule, linked by a plain rule_id string rather than a JPA
 * association, with a sort position and an exception flag.
 */
package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "policy_rule_conditions")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PolicyRuleConditionEntity {
    @Id
    @Column(nullable = false)
    private String id;

    @Column(name = "rule_id", nullable = false)
    private String ruleId;

    @Column(name = "condition_type", nullable = false)
    private String conditionType;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * Lombok names the accessors for this boolean isException and setException.
     */
    @Column(name = "is_exception", nullable = false)
    private boolean exception;
}
