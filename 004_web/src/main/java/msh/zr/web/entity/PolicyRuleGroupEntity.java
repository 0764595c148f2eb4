/*
 * JPA mapping of policy_rule_groups. PolicyRuleEntity rows point at a group through their groupId.
 */
package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An ordered group of policy rules.
 */
@Entity
@Table(name = "policy_rule_groups")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PolicyRuleGroupEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * Primitive, non-null flag, false on a new instance.
     */
    @Column(name = "active", nullable = false)
    private boolean active;

    /**
     * Ordering key among the groups.
     */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;
}
