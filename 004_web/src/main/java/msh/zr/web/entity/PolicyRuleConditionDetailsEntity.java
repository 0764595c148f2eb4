package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The JSON payload of one condition of any kind of rule, keyed by the condition's id; {@code type} is the
 * condition type value.
 */
@Entity
@Table(name = "policy_rule_condition_details")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PolicyRuleConditionDetailsEntity {
    @Id
    @Column(name = "condition_id", nullable = false)
    private String conditionId;

    @Column(name = "type", nullable = false)
    private String type;

    @Column(name = "payload")
    private String payload;
}
