/*
 * Spring Data store for autoresponder header rows keyed by String id. Rows are read per rule in
 * ascending sortOrder and cleared per rule in one call.
 */
package msh.zr.web.repository;

import java.util.List;

import msh.zr.web.entity.AutoresponderRuleHeaderEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutoresponderRuleHeaderRepository extends JpaRepository<AutoresponderRuleHeaderEntity, String> {

    List<AutoresponderRuleHeaderEntity> findAllByRuleIdOrderBySortOrderAsc(String ruleId);

    void deleteAllByRuleId(String ruleId);

}
