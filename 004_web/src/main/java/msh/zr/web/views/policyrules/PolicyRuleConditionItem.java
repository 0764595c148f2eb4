package msh.zr.web.views.policyrules;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;

/**
 * One condition or exception of a rule: its id (also the key of its payload), type and payload.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PolicyRuleConditionItem {
    private String id;
    private PolicyRuleConditionType conditionType;
    private PolicyRuleConditionData data;
}
