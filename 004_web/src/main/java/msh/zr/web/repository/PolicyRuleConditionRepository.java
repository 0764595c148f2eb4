package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.PolicyRuleConditionEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRuleConditionRepository extends JpaRepository<PolicyRuleConditionEntity, String> {

    /**
     * Returns conditions and exceptions together; the next method filters by the exception flag.
     */
    List<PolicyRuleConditionEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    List<PolicyRuleConditionEntity> findAllByRuleIdAndExceptionOrderBySortOrderAsc(String ruleId, boolean exception);

    /**
     * Removes both conditions and exceptions of the rule; the caller must supply a transaction.
     */
    void deleteAllByRuleId(String ruleId);

    void deleteAllByRuleIdAndException(String ruleId, boolean exception);

}
