package msh.zr.web.views.policyrules.conditions;

import java.util.Collection;
import java.util.function.Consumer;

import msh.zr.store.rules.conditions.PolicyRuleConditionData;
import msh.zr.store.rules.conditions.PolicyRuleConditionType;

/**
 * One condition type: stores its payload in {@code policy_rule_condition_details} under the condition's id and
 * opens its editor dialog. One Spring bean per type, collected by PolicyRuleConditionRegistry.
 */
public interface PolicyRuleConditionHandler {

    PolicyRuleConditionType conditionType();

    /** The label in the "add condition" menu. */
    String menuLabel();

    /** The stored payload of the condition, or null when it has none. */
    PolicyRuleConditionData load(String conditionId);

    void save(String conditionId, PolicyRuleConditionData data);

    /** Deletes the payloads of these conditions. */
    void deleteAll(Collection<String> conditionIds);

    /** Deletes every payload of this type. */
    void deleteAll();

    /**
     * Opens the editor, filled from {@code existing} (null for a new condition); {@code onSave} gets the edited
     * payload when the user confirms.
     */
    void openDialog(PolicyRuleConditionData existing, Consumer<PolicyRuleConditionData> onSave);

}
