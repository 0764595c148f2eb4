/*
 * Spring Data store for autoresponder rules keyed by String id; its one query lists all rules by
 * ascending sortOrder.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.AutoresponderRuleEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutoresponderRuleRepository extends JpaRepository<AutoresponderRuleEntity, String> {

    List<AutoresponderRuleEntity> findAllByOrderBySortOrderAsc();

}
