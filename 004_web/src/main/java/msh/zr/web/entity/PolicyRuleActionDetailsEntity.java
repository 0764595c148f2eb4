package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The JSON payload of one policy rule action, keyed by the action's id; {@code type} is the action type value.
 */
@Entity
@Table(name = "policy_rule_action_details")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PolicyRuleActionDetailsEntity {
    @Id
    @Column(name = "action_id", nullable = false)
    private String actionId;

    @Column(name = "type", nullable = false)
    private String type;

    @Column(name = "payload")
    private String payload;
}
