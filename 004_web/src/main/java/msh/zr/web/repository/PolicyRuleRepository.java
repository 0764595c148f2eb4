/*
 * Spring Data store for policy rules keyed by groupId. Rules are listed per group in sortOrder,
 * deleted per group, and counted per group in total or by active flag.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.PolicyRuleEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRuleRepository extends JpaRepository<PolicyRuleEntity, String> {

    List<PolicyRuleEntity> findAllByGroupIdOrderBySortOrderAsc(String groupId);

    void deleteAllByGroupId(String groupId);

    long countByGroupId(String groupId);

    long countByGroupIdAndActive(String groupId, boolean active);

}
