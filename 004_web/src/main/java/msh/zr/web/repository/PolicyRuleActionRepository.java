/*
 * Spring Data store for policy rule actions, read per rule in ascending sortOrder and deleted per
 * rule.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.PolicyRuleActionEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRuleActionRepository extends JpaRepository<PolicyRuleActionEntity, String> {

    List<PolicyRuleActionEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    void deleteAllByRuleId(String ruleId);

}
