/*
 * Spring Data store for policy condition detail rows. Both derived deletes carry @Transactional,
 * so each joins the caller's transaction or starts its own when there is none.
 */
package msh.zr.web.repository;

import java.util.Collection;

import msh.zr.web.entity.PolicyRuleConditionDetailsEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface PolicyRuleConditionDetailsRepository extends JpaRepository<PolicyRuleConditionDetailsEntity, String> {

    @Transactional
    void deleteAllByConditionIdIn(Collection<String> conditionIds);

    @Transactional
    void deleteAllByType(String type);

}
