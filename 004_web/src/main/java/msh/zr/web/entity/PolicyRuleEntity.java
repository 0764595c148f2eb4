/*
 * JPA mapping of one policy_rules row. Each rule belongs to a policy_rule_groups row through
 * group_id. Its conditions and schedule entries live in other tables keyed by this id.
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
 * A policy rule of a group; {@code stop_processing} ends the processing of further rules after this one.
 */
@Entity
@Table(name = "policy_rules")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PolicyRuleEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    /**
     * Non-null id of the owning PolicyRuleGroupEntity row.
     */
    @Column(name = "group_id", nullable = false)
    private String groupId;

    @Column(name = "active", nullable = false)
    private boolean active;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * Ordering key among the rules.
     */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * Nullable text. Both match modes are plain strings with no check in this class.
     */
    @Column(name = "condition_match_mode")
    private String conditionMatchMode;

    @Column(name = "exception_match_mode")
    private String exceptionMatchMode;

    @Column(name = "always_on", nullable = false)
    private boolean alwaysOn;

    @Column(name = "time_zone")
    private String timeZone;

    /**
     * Primitive and non-null, so it reads false unless set.
     */
    @Column(name = "stop_processing", nullable = false)
    private boolean stopProcessing;
}
