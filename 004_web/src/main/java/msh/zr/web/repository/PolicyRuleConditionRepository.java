package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.PolicyRuleConditionEntity;

public interface PolicyRuleConditionRepository extends RuleConditionRepository<PolicyRuleConditionEntity> {

    /**
     * Returns conditions and exceptions together; the inherited query filters by the exception flag.
     */
    List<PolicyRuleConditionEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    /**
     * Removes both conditions and exceptions of the rule; the caller must supply a transaction.
     */
    void deleteAllByRuleId(String ruleId);

}
