/*
 * JPA mapping of one signature_rules row. Its conditions, exceptions and schedule entries are rows
 * in other tables that hold this id in rule_id, with condition payloads in
 * policy_rule_condition_details.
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
 * A signature rule; {@code position_type} is a TemplatePositionType name, {@code position_value} its regular
 * expression when REGEX.
 */
@Entity
@Table(name = "signature_rules")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignatureRuleEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "active", nullable = false)
    private boolean active;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * Nullable column, so a rule row can exist without a template.
     */
    @Column(name = "template_id")
    private String templateId;

    /**
     * Stored as text, so an unknown name is only caught where it is converted back to the enum.
     */
    @Column(name = "position_type")
    private String positionType;

    @Column(name = "position_value")
    private String positionValue;

    @Column(name = "condition_match_mode")
    private String conditionMatchMode;

    @Column(name = "exception_match_mode")
    private String exceptionMatchMode;

    /**
     * Primitive and non-null, stored apart from the schedule entries table.
     */
    @Column(name = "always_on", nullable = false)
    private boolean alwaysOn;

    /**
     * Nullable text column that is not validated here.
     */
    @Column(name = "time_zone")
    private String timeZone;
}
