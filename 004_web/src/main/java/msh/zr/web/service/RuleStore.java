/*
 * The operations the shared rule views call, so one list and one form can serve every rule kind.
 * RuleServiceSupport implements all of them.
 */
package msh.zr.web.service;

import java.util.List;
import java.util.Optional;

import msh.zr.web.views.policyrules.PolicyRuleConditionItem;
import msh.zr.web.views.policyrules.PolicyRuleScheduleEntryItem;

/** What the shared rule list and form (RuleListView, RuleFormView) need of a rule kind's service. */
public interface RuleStore<T> {

    List<T> getRules();

    Optional<T> getRule(String id);

    List<PolicyRuleConditionItem> getConditions(String ruleId);

    List<PolicyRuleConditionItem> getExceptions(String ruleId);

    List<PolicyRuleScheduleEntryItem> getScheduleEntries(String ruleId);

    /**
     * Conditions, exceptions and schedule entries travel with the rule so they are stored
     * together. updateRule replaces the old lists with these.
     */
    void addRule(T item, List<PolicyRuleConditionItem> conditions, List<PolicyRuleConditionItem> exceptions,
                 List<PolicyRuleScheduleEntryItem> scheduleEntries);

    void updateRule(T item, List<PolicyRuleConditionItem> conditions, List<PolicyRuleConditionItem> exceptions,
                    List<PolicyRuleScheduleEntryItem> scheduleEntries);

    void removeRule(String id);

    void removeAllRules();

    void updateRuleActive(String id, boolean active);

    void setAllRulesActive(boolean active);

    /**
     * The position in the given list becomes the stored order.
     */
    void saveRulesOrder(List<T> ordered);

}
