/*
 * Spring Data store for policy rule groups keyed by String id, listed in ascending sortOrder.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.PolicyRuleGroupEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRuleGroupRepository extends JpaRepository<PolicyRuleGroupEntity, String> {

    List<PolicyRuleGroupEntity> findAllByOrderBySortOrderAsc();

}
