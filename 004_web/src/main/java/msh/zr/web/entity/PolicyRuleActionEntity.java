/*
 * Maps one action row of a policy rule; rule_id is stored as a plain string, so JPA neither loads
 * nor checks the owning rule.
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
@Table(name = "policy_rule_actions")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PolicyRuleActionEntity {
    @Id
    @Column(nullable = false)
    private String id;

    @Column(name = "rule_id", nullable = false)
    private String ruleId;

    @Column(name = "action_type", nullable = false)
    private String actionType;

    /**
     * Only a stored value; callers must sort by it themselves.
     */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;
}
